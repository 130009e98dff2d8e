package calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import utils.Logger2;

/** Hands an event to the device's calendar. */
public class CalendarUtils {

    /** Opens the calendar's new-event screen with the event filled in; timeMillis is the start, in milliseconds. */
    public static void exportEvent(String title, String description, long timeMillis, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeMillis);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.err("CalendarUtils.exportEvent: no calendar app: " + e.getMessage());
        }
    }
}
