/*
 * Holds report settings: title, header and footer text, each kept in its own ContactUsRequest,
 * plus compact, locked and expanded flags and a timestamp. Setters return the same instance so
 * calls can be chained, and getters read the values back from the holders.
 */
package app.report.builder;

import contactus.ContactUsRequest;

public class ReportBuilder {

    /**
     * A single instance shared by every caller, created with a null title. Its fields are public
     * and mutable, so any change made through it is seen everywhere.
     */
    public static final ReportBuilder DEFAULT = new ReportBuilder(null);

    public final ContactUsRequest titles = new ContactUsRequest();
    public final ContactUsRequest headers = new ContactUsRequest();
    public final ContactUsRequest footers = new ContactUsRequest();

    public boolean compact;
    public boolean locked;
    public boolean expanded;
    public long timestamp;

    /**
     * The title, which may be null, goes straight into the titles holder.
     */
    public ReportBuilder(String title) {
        titles.setValue(title);
    }

    public ReportBuilder setCompact(boolean compact) {
        this.compact = compact;
        return this;
    }

    public boolean isCompact() {
        return compact;
    }

    public String getTitles() {
        return titles.getValue();
    }

    public ReportBuilder setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasTitles() {
        return this.titles.hasValue();
    }

    public ReportBuilder setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ReportBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Hands the text to the footers holder through setValue, the same call the constructor uses
     * for the title.
     */
    public ReportBuilder addFooter(String title) {
        footers.setValue(title);
        return this;
    }

    public String getFooters() {
        return footers.getValue();
    }

    public ReportBuilder addHeader(String title) {
        headers.setValue(title);
        return this;
    }

    public String getHeaders() {
        return headers.getValue();
    }
}
