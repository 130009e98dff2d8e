package app.study;

/**
 * An event marked on a chart at a time (e.g. a dividend): its name, its data text and its time
 * in milliseconds.
 */
public class Annotation2 {

    private final String m_eventName;
    private final String m_eventData;
    private final long m_time;

    public Annotation2(String eventName, String eventData, long time) {
        m_eventName = eventName;
        m_eventData = eventData;
        m_time = time;
    }

    public String getEventName() {
        return m_eventName;
    }

    public String getEventData() {
        return m_eventData;
    }

    public long getTime() {
        return m_time;
    }

    @Override
    public String toString() {
        return "Annotation[" + m_eventName + "=" + m_eventData + " @" + m_time + "]";
    }
}
