/*
 * Callbacks a SlideButton fires when its thumb is released at the right or left end.
 */
package teldelix.musicalarm;

interface SlideButtonListener {
    void onRightClick();

    void onLeftClick();
}
