/*
 * Adapts ItemTouchHelper gestures on a RecyclerView to a TouchBehavioursCallback. Long-press drags
 * move items up or down, and horizontal swipes in either direction report the swiped item.
 * Positions are taken from the view holders' adapter positions and passed on to the callback. The
 * result of onItemMoved tells ItemTouchHelper whether the move was accepted.
 */
package teldelix.musicalarm;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback
{
    private final TouchBehavioursCallback callbackInterface;

    MyItemTouchHelperCallback(TouchBehavioursCallback callbackInterface)
    {
        this.callbackInterface = callbackInterface;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START |  ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        return callbackInterface.onItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int position = viewHolder.getAdapterPosition();
        callbackInterface.onItemSwiped(position);
    }
}
