package teldelix.musicalarm;

/**
 * Drag and swipe callbacks that a list adapter implements.
 */
public interface ItemTouchHelperAdapter {

    // Called when the dragged item is moved
    boolean onItemMove(int fromPosition, int toPosition);

    // Called when an item is swiped
    void onItemDismiss(int position);
}
