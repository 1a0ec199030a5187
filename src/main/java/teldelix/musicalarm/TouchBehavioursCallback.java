/*
 * Callback for list gestures: an item moved from one position to another, or an item swiped at a
 * position.
 */
package teldelix.musicalarm;

interface TouchBehavioursCallback {

    boolean onItemMoved(int from, int to);

    void onItemSwiped(int position);

}
