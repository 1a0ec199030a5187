package Clock;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import teldelix.musicalarm.R;

/**
 * A set of days of the week held as bits: bit 0 is Monday and bit 6 is Sunday.
 */
public final class Weekdays {

    /**
     * The order in which the days of a week are shown, named by the day the week starts on.
     */
    public enum Order {
        SATURDAY_TO_FRIDAY(Calendar.SATURDAY),
        SUNDAY_TO_SATURDAY(Calendar.SUNDAY),
        MONDAY_TO_SUNDAY(Calendar.MONDAY);

        private final int firstDay;

        Order(int firstDay) {
            this.firstDay = firstDay;
        }

        /**
         * Returns the Calendar day at the given position of the week, 0 being the first day.
         */
        int getCalendarDay(int position) {
            // Stays in Calendar's 1 to 7 range for positions 0 to 6: Saturday first (7) at
            // position 1 gives (7 - 1 + 1) % 7 + 1 = 1, Sunday.
            return (firstDay - 1 + position) % 7 + 1;
        }
    }

    private final int bits;

    private Weekdays(int bits) {
        this.bits = bits;
    }

    public static Weekdays fromBits(int bits) {
        return new Weekdays(bits);
    }

    /**
     * Takes the first day of the week as a Calendar day (Calendar.SUNDAY is 1). A day that no
     * Order starts on gives Monday first.
     */
    public static Order getWeekDaysOrderFromWeekStart(int weekStart) {
        for (Order order : Order.values()) {
            if (order.firstDay == weekStart) {
                return order;
            }
        }
        return Order.MONDAY_TO_SUNDAY;
    }

    /**
     * The full day names in the given order.
     */
    public static CharSequence[] getListEntries(Order order) {
        // The array is indexed by Calendar day, 1 to 7, so a Calendar day picks its name directly.
        String[] names = DateFormatSymbols.getInstance().getWeekdays();
        CharSequence[] entries = new CharSequence[7];
        for (int i = 0; i < 7; i++) {
            entries[i] = names[order.getCalendarDay(i)];
        }
        return entries;
    }

    /**
     * Each day's bit as a string, in the given order, for example "1" for Monday and "64" for
     * Sunday.
     */
    public static CharSequence[] getListEntryValues(Order order) {
        CharSequence[] values = new CharSequence[7];
        for (int i = 0; i < 7; i++) {
            values[i] = Integer.toString(getBit(order.getCalendarDay(i)));
        }
        return values;
    }

    /**
     * The short names of the set days in the given order, "One time" when none is set and
     * "Every day" when all are.
     */
    public String toString(Context context, Order order) {
        if (bits == 0) {
            return context.getString(R.string.repeat_one_time);
        }
        // Only the seven day bits are compared, so higher bits do not stop "Every day".
        if ((bits & 0x7F) == 0x7F) {
            return context.getString(R.string.everyday);
        }
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            int day = order.getCalendarDay(i);
            // Bits above bit 6 never match a day here.
            if ((bits & getBit(day)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(names[day]);
            }
        }
        return text.toString();
    }

    /**
     * Maps a Calendar day to its bit: Monday (2) gives 1 and Sunday (1) gives 64.
     */
    private static int getBit(int calendarDay) {
        // Monday (2) gives (2 + 5) % 7 = 0, so bit 1; Sunday (1) gives 6, so 64; Saturday (7)
        // gives 5, so 32.
        return 1 << ((calendarDay + 5) % 7);
    }
}
