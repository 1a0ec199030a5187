/*
 * Seek bar used as a two-way slide button. A drag counts only if it starts on the thumb. On
 * release near either end it reports a right or left action to its listener, and otherwise it
 * snaps back to the middle.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlideButton extends AppCompatSeekBar {
    private SlideButtonListener listener;
    public static final int MAX = 1000;
    public static final int RIGHT_BOUND = 980;
    public static final int LEFT_BOUND = 20;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Drawable customThumb = getThumb();
            Rect bounds = customThumb .getBounds();
            // Returning false for a touch outside the thumb ignores the gesture, so tapping the
            // track cannot jump the thumb to an end.
            if (!bounds.contains((int) event.getX(),(int) event.getY()))
                return false;
            super.onTouchEvent(event);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, a release at 990 fires onRightClick, one at 15 fires onLeftClick, and
            // one at 600 resets the progress to 500.
            if (getProgress() >= RIGHT_BOUND) {
                listener.onRightClick();
            }
            else if (getProgress() <= LEFT_BOUND) {
                listener.onLeftClick();
            }
            else {
                setProgress(500);
            }
        }
        else {
            super.onTouchEvent(event);
        }


        return true;
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }
}
