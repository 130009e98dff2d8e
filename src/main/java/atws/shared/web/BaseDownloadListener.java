/*
 * Receives WebView download requests and hands each to the system DownloadManager. The last
 * request's url, content disposition and MIME type are kept in fields that subclasses and the
 * notification title read. When the delegate has no activity the request is parked in a list, and
 * processPendingDownloads() replays it once an activity exists. Each enqueued download gets its
 * own completion receiver, built from the shared callback and logger, and the delegate is told the
 * download started.
 */
package atws.shared.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;

import text.Logger;
import utils.ResultCallback;

/**
 * Downloads what a web app's page offers through the system DownloadManager and opens the file once
 * it is there. A download that starts while the page has no activity waits until
 * processPendingDownloads().
 */
public abstract class BaseDownloadListener implements DownloadListener {

    /** The web app whose page downloads. */
    public interface Delegate {
        /**
         * Null while the page has no activity; onDownloadStart then queues the request, and
         * processPendingDownloads returns without doing anything.
         */
        Activity getActivity();

        void onDownloadStarted();

        boolean isContentEmpty();
    }

    private final Delegate m_delegate;
    private final Logger m_logger;
    private final ResultCallback m_callback;
    /**
     * Each entry is {url, contentDisposition, mimeType}; every access goes through a lock on the
     * list itself.
     */
    private final List<String[]> m_pending = new ArrayList<>();
    /**
     * These describe the request being handled now; getNotificationTitle reads them rather than
     * addDownloadRequest's arguments.
     */
    private String m_downloadUrl;
    private String m_contentDisposition;
    private String m_mimeType;

    public BaseDownloadListener(Delegate delegate, Logger logger, ResultCallback callback) {
        m_delegate = delegate;
        m_logger = logger;
        m_callback = callback;
    }

    public Delegate getDelegate() {
        return m_delegate;
    }

    public String getDownloadUrl() {
        return m_downloadUrl;
    }

    public String getContentDisposition() {
        return m_contentDisposition;
    }

    public String getMimeType() {
        return m_mimeType;
    }

    public String getLogName() {
        return "BaseDownloadListener";
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Stored before the activity check, so even a queued request updates the getters.
        m_downloadUrl = url;
        m_contentDisposition = contentDisposition;
        m_mimeType = mimeType;
        Activity activity = m_delegate.getActivity();
        if (activity == null) {
            m_logger.log(getLogName() + ".onDownloadStart: no activity, queued " + url, true);
            synchronized (m_pending) {
                m_pending.add(new String[]{url, contentDisposition, mimeType});
            }
            return;
        }
        addDownloadRequest(activity, url, contentDisposition, mimeType);
    }

    /** Starts the downloads that came while there was no activity. */
    public void processPendingDownloads() {
        Activity activity = m_delegate.getActivity();
        if (activity == null) {
            return;
        }
        List<String[]> pending;
        synchronized (m_pending) {
            // Copy and clear under the lock, then enqueue outside it; a request queued after the
            // clear waits for the next call.
            pending = new ArrayList<>(m_pending);
            m_pending.clear();
        }
        for (String[] p : pending) {
            // The fields must match the entry before addDownloadRequest runs, since its
            // notification title comes from them. Without this, every replayed download would
            // carry the title of the last request.
            m_downloadUrl = p[0];
            m_contentDisposition = p[1];
            m_mimeType = p[2];
            addDownloadRequest(activity, p[0], p[1], p[2]);
        }
    }

    /** The title of the download's notification: the name of the file. */
    public String getNotificationTitle() {
        // For a url ending in "/report.pdf" with no content disposition this gives "report.pdf".
        return URLUtil.guessFileName(m_downloadUrl, m_contentDisposition, m_mimeType);
    }

    public BroadcastReceiver createDownloadReceiver(long downloadId) {
        return new OpenDownloadedContentBcastReceiver(downloadId, m_callback, m_logger);
    }

    public void addDownloadRequest(Activity activity, String url, String contentDisposition, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The DownloadManager does not share the WebView's cookie store, so the page's cookies for
        // this url are copied into the request.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("cookie", cookies);
        }
        String title = getNotificationTitle();
        if (title != null) {
            request.setTitle(title);
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The saved name is guessed from the arguments and the title from the fields. They agree
        // because both callers set the fields to the same values first.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        m_logger.log(getLogName() + ".addDownloadRequest id=" + downloadId, true);
        // Registered on the application context so the receiver still hears the completion
        // broadcast after the activity goes.
        activity.getApplicationContext().registerReceiver(createDownloadReceiver(downloadId),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        m_delegate.onDownloadStarted();
    }
}
