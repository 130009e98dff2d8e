/*
 * Waits for the system download-complete broadcast for one download id, looks the download up
 * through DownloadManager, and either opens the saved file or reports a failure. onReceive ignores
 * other actions and ids and unregisters itself on the first matching broadcast, so each instance
 * handles a single completion. On success the file is found by name in the public Downloads
 * directory, exposed through a FileProvider URI and opened externally. Every failure path goes
 * through onDownloadFailed, which informs the optional callback and may show a toast.
 */
package atws.shared.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import atws.shared.util.BaseUIUtil;

import java.io.File;

import app.navigation.NavigationHub;

import resources.StringIds;

import text.Logger;
import text.StringUtils;

import app.resources2.ResourceStrings;

import utils.PrivacyUtil;
import utils.ResultCallback;

public class OpenDownloadedContentBcastReceiver extends BroadcastReceiver {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, 1).show();
    }

    /**
     * Takes two texts: reason is technical and goes to the log and the callback, while message is
     * for the user and is shown as a toast only when non-empty.
     */
    public void onDownloadFailed(final Context context, final String message, String reason) {
        log.err(".downloadFailed. " + reason);
        ResultCallback resultCallback = downloadCallback;
        if (resultCallback != null) {
            resultCallback.onError(reason);
        }
        if (!StringUtils.isNotEmpty(message)) {
            return;
        }
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override
            public void run() {
                OpenDownloadedContentBcastReceiver.showToast(context, message);
            }
        });
    }

    /**
     * The callback gets "OK" before the file is opened, so it hears of success even if opening the
     * file then fails.
     */
    public void onDownloadSuccess(Context context, Uri uri, String mimeType) {
        log.log(".onSuccess URI:" + uri + " mimeType: " + mimeType, true);
        ResultCallback resultCallback = downloadCallback;
        if (resultCallback != null) {
            resultCallback.onResult("OK");
        }
        openDownloadedFile(context, uri, mimeType);
    }

    public String getLogTag() {
        return "OpenDownloadedContentBcastReceiver";
    }

    public void openDownloadedFile(Context context, Uri uri, String mimeType) {
        BaseUIUtil.openUrlExternallyIfPossible(context, uri, 1, mimeType, log);
    }

    /**
     * Optional: when null, results are only logged and shown to the user.
     */
    public final ResultCallback downloadCallback;
    public final long downloadId;
    public final Logger log;

    public OpenDownloadedContentBcastReceiver(long downloadId, ResultCallback resultCallback, Logger logger) {
        this.downloadId = downloadId;
        this.downloadCallback = resultCallback;
        // Wraps the logger in PrivacyUtil with a tag holding this instance's hash code, so log
        // lines from different receivers can be told apart.
        this.log = new PrivacyUtil(logger, getLogTag() + "@" + hashCode());
        log.log(".constructor. DownloadId: " + downloadId + " downloadCallBack: " + resultCallback, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
            // A missing id extra reads as 0, which matches only an instance created for id 0.
            long receivedId = intent.getLongExtra("extra_download_id", 0L);
            log.log(".onReceive downloadId: " + receivedId, true);
            if (receivedId == this.downloadId) {
                // Unregisters through the portfolio context, so the receiver is expected to have
                // been registered on that same context; this happens before the query, so a
                // failing query is not retried by a later broadcast.
                NavigationHub.getPortfolioIntents().getContext().unregisterReceiver(this);
                DownloadManager.Query query = new DownloadManager.Query();

                query.setFilterById(receivedId);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
                try {
                    Cursor cursor = downloadManager.query(query);

                    try {
                        // An empty cursor for the id is reported as a failure that names the id.
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            // Status 8 is handled as the completed case, 16 as a failure with a
                            // reason code read from the row, and any other status also counts as a
                            // failure, with the status in the reason.
                            if (8 == status) {
                                String mediaType = cursor.getString(cursor.getColumnIndexOrThrow("media_type"));
                                String localUri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                                // Only the file name is kept from the local URI, and the file is
                                // then expected in the public Downloads directory under that name.
                                // Example: a local URI ending in /report.pdf gives
                                // Downloads/report.pdf.
                                String lastPathSegment = Uri.parse(localUri).getLastPathSegment();
                                StringBuilder sb = new StringBuilder();
                                sb.append(".onReceive Local URI: ");
                                sb.append(localUri);
                                log.log(sb.toString());
                                log.log(".onReceive File name : " + lastPathSegment);
                                // The MIME type guessed from the file name takes precedence; the
                                // row's media_type is the fallback when that guess is empty.
                                String mimeTypeFromUrl = BaseUIUtil.getMimeTypeFromUrl(lastPathSegment);
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), lastPathSegment);
                                Logger logger = log;

                                StringBuilder sb2 = new StringBuilder();
                                sb2.append(".onReceive Downloaded file path: ");
                                sb2.append(file.getAbsolutePath());
                                sb2.append(" size: ");
                                sb2.append(file.length());
                                logger.log(sb2.toString(), true);
                                // The "atws.fileprovider" authority has to match a FileProvider
                                // that covers this file, or getUriForFile throws and the outer
                                // catch reports a failure.
                                onDownloadSuccess(context, FileProvider.getUriForFile(context, "atws.fileprovider", file), StringUtils.isNotEmpty(mimeTypeFromUrl) ? mimeTypeFromUrl : mediaType);
                            } else if (16 == status) {
                                long reason = cursor.getLong(cursor.getColumnIndexOrThrow("reason"));
                                onDownloadFailed(context, ResourceStrings.getString(StringIds.downloadFailed), "Reason code: " + reason);
                            } else {
                                String message = ResourceStrings.getString(StringIds.downloadFailed);
                                onDownloadFailed(context, message, "Download status is: " + status);
                            }
                        } else {
                            onDownloadFailed(context, ResourceStrings.getString(StringIds.downloadFailed), "Download with requested id: " + receivedId + " was not found. See code explanation in android.app.DownloadManager class");
                        }
                    } catch (Throwable th) {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                        throw th;
                    }
                    cursor.close();
                } catch (Exception e) {
                    log.err("Exception occurred", e);
                    onDownloadFailed(context, ResourceStrings.getString(StringIds.downloadFailed), "Unpredicable fail. Exception occurred: " + e.getMessage());
                }
            }
        }
    }
}
