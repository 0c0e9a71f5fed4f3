/*
 * Process-wide set of switches that turn the editing screen and each editing feature on or off. A
 * single lazily created instance is shared, so a flag changed through getInstance is seen by every
 * later reader. Every setter returns the same instance, so calls can be chained, for example
 * getInstance().setEnableEdit(true).setIncludeEffect(true). Defaults leave editing disabled; of
 * the features, effects and translation start off and the rest start on.
 */
package com.zalnera.editeruisdk;

public class EditOptions {
    private static EditOptions mInstance;
    private EditOptions() {}
    /**
     * The first call creates the instance and later calls return that same object; no other
     * constructor is reachable, because it is private.
     */
    public static EditOptions getInstance(){
        if (mInstance == null){
            mInstance = new EditOptions();
        }
        return mInstance;
    }

    /**
     * With this false, the feature flags below have no say in entering the editing page.
     */
    private boolean enableEdit = false; //是否进入编辑页面，如果设置为false 则都不进入编辑页面

    private boolean includeAddLocalFile =true; //从本地添加视频;
    private boolean includeFilter =true; //滤镜;
    private boolean includeEdit =true; //粗剪
    private boolean includeEffect =false; //特效;
    private boolean includeSubtext =true; //字幕
    private boolean includeTranslation =false; //多媒体翻译
    private boolean includeAudio =true; //视频配乐
    private boolean includeVoice =true; //配音;

    public boolean isIncludeAddLocalFile() {
        return includeAddLocalFile;
    }

    /**
     * Each setter stores the value and returns this instance, which lets flags be set in one
     * chained expression.
     */
    public EditOptions setIncludeAddLocalFile(boolean includeAddLocalFile) {
        this.includeAddLocalFile = includeAddLocalFile;
        return this;
    }

    public boolean isIncludeFilter() {
        return includeFilter;
    }

    public EditOptions setIncludeFilter(boolean includeFilter) {
        this.includeFilter = includeFilter;
        return this;
    }

    public boolean isIncludeEdit() {
        return includeEdit;
    }

    public EditOptions setIncludeEdit(boolean includeEdit) {
        this.includeEdit = includeEdit;
        return this;
    }

    public boolean isIncludeEffect() {
        return includeEffect;
    }

    public EditOptions setIncludeEffect(boolean includeEffect) {
        this.includeEffect = includeEffect;
        return this;
    }

    public boolean isIncludeSubtext() {
        return includeSubtext;
    }

    public EditOptions setIncludeSubtext(boolean includeSubtext) {
        this.includeSubtext = includeSubtext;
        return this;
    }

    public boolean isIncludeTranslation() {
        return includeTranslation;
    }

    public EditOptions setIncludeTranslation(boolean includeTranslation) {
        this.includeTranslation = includeTranslation;
        return this;
    }

    public boolean isIncludeAudio() {
        return includeAudio;
    }

    public EditOptions setIncludeAudio(boolean includeAudio) {
        this.includeAudio = includeAudio;
        return this;
    }


    public boolean isIncludeVoice() {
        return includeVoice;
    }

    public EditOptions setIncludeVoice(boolean includeVoice) {
        this.includeVoice = includeVoice;
        return this;
    }



    public boolean isEnableEdit() {
        return enableEdit;
    }

    public EditOptions setEnableEdit(boolean enableEdit) {
        this.enableEdit = enableEdit;
        return this;
    }
}
