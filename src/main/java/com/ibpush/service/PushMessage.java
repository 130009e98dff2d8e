package com.ibpush.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One notification that came over the push channel; unread until the user dismisses it.
 */
public class PushMessage implements java.io.Serializable {
    private final String title;
    private final String body;
    private final Date date;
    private volatile boolean unread = true;

    public PushMessage(String title, String body, Date date) {
        this.title = title;
        this.body = body;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return date;
    }

    /** The time of day it came, "HH:mm". */
    public String getTimeText() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    public boolean isUnread() {
        return unread;
    }

    public void markRead() {
        unread = false;
    }

    @Override
    public String toString() {
        return title + ": " + body;
    }
}
