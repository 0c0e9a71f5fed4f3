package com.zalnera.editeruisdk.activity.subtitle;

/**
 * Status shared by the subtitle screen, the reveal view, its stickers and the seek bar area.
 */
public enum SubtitleViewsStatus {
    Normal,          // 可以选择字幕
    DisplayOnly,     // 只显示，不可触摸
    SingleSelected,  // 选中一个字幕，显示编辑和删除
    SingleScrolling, // 为选中的字幕设置时间段
    SingleNew,       // 新建字幕
    SingleEdit       // 编辑已有字幕
}
