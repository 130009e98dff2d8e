/*
 * Callback for a host that can add an event to a calendar from a title, text and time in
 * milliseconds.
 */
package calendar;

public interface CalendarExporter {

  void exportToCalendar(String title, String text, long timestampMillis);

}
