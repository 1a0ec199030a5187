package Clock;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * TextView that shows a time of day in the 12 or 24-hour format.
 */
public class TimeTextView extends AppCompatTextView {

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the time as text, for example 7:05 PM or 19:05.
     */
    public static String getTimeString(int hour, int minute, boolean is24Hour) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; the date and seconds stay those of now, which neither
        // pattern shows.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // H and h print no leading zero, so 19:05 and 7:05 PM, never 07:05; "a" adds the locale's
        // AM or PM marker.
        String pattern = is24Hour ? "H:mm" : "h:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    public void setTime(int hour, int minute, boolean is24Hour) {
        setText(getTimeString(hour, minute, is24Hour));
    }
}
