package com.zalnera.editeruisdk.activity.view.draggridview;

/**
 * What DragGridView asks of its adapter. Positions are adapter positions.
 */
public interface DragGridBaseAdapter {

    /**
     * The dragged item at oldPosition was moved over newPosition.
     */
    void reorderItems(int oldPosition, int newPosition);

    /**
     * The item at hidePosition is being dragged and is not drawn in its cell; -1 shows all items.
     */
    void setHideItem(int hidePosition);

    void onClick(int position);

    /**
     * A tap on the delete icon (R.id.video_delete) of the item.
     */
    void onClickDelete(int position);

    /**
     * Whether the item may be dragged, or have a dragged item moved onto it.
     */
    boolean canSwapItem(int position);
}
