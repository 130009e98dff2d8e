/*
 * Builds and uploads bug-report bundles through one shared instance. That instance holds the state
 * of the report in progress: screenshot, comment, callbacks, progress dialog and task. Entry
 * points capture an optional screenshot and store the comment and callbacks. startTask then runs
 * an UploaderTask, whose background call to uploadBundle assembles a tar archive in memory and
 * sends it to the configured URL, falling back to a default URL. onUploadCompleted shows a toast,
 * runs the success or failure callback and clears the per-report state.
 */
package atws.shared.log;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

import atws.shared.activity.login.DemoLoginPanel;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.BaseUIUtil;

import app.navigation.NavigationHub;

import cloud.CloudStorage;

import control.AllowedFeatures;

import resources.StringIds;

import text.Logger;
import text.StringUtils;

import ui.dialog.ProgressDialog2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import upload.AbstractStorage;
import upload.ChartAdapter;
import strings.IndexedStringBuilder;

import org.json.JSONObject;

import utils.DateUtils2;
import utils.LogManager;
import utils.MacAddressProvider;
import utils.NamedLogger;
import utils.StringTools;
import utils.TarWriter;

/**
 * Utility class used by bug report sending facility.
 * <p/>
 * Uploads current full log file and optionally screenshot bitmap if it is non-null.
 */
public class Uploader {

    /**
     * Logcat markers of automated test runs
     */
    public static final String[] ignoredTags = {"I/Robo", "androidx.test.tools.crawler"};

    /**
     * Set by the report entry points and read by getFileName; createFileName treats null as CRASH.
     */
    public LogType logType;

    /**
     * If true - log archive is saved at the device.
     */
    public static boolean saveArchive = false;

    public static final Logger log = new NamedLogger("Log.Uploader");

    /**
     * Every static entry point reads and writes this single instance, so only one report is
     * tracked at a time. A new report overwrites the fields of one still running.
     */
    public static final Uploader instance = new Uploader();

    public Bitmap screenshot;
    public String comment;

    public ProgressDialog2 progressDialog;
    public String customName;

    public UploadNameCallback callback;
    public Runnable failureAction;
    public boolean autoTriggered;
    public boolean withScreenshot;

    /**
     * Non-null from startTask until onUploadCompleted; cancelUpload relies on it.
     */
    public UploaderTask uploaderTask;

    public String getCustomName() {
        return customName;
    }

    public void updateProgress(int value) {
        // If the dialog is absent or not showing, the progress value is dropped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(value);
        }
    }

    public final void saveArchiveFile(InputStream logIn) throws IOException {
        Context ctx = NavigationHub.getPortfolioIntents().getApplication().getApplicationContext();
        String logArchiveFileName = new File(ctx.getFilesDir().getAbsolutePath(), "logArchive.7z").getAbsolutePath();
        // false truncates the file, so each saved archive replaces the previous one.
        FileOutputStream logOut = new FileOutputStream(logArchiveFileName, false);
        try {
            byte[] buffer = new byte[1024];
            int real;
            // Copies until read returns a non-positive count; a ByteArrayInputStream returns -1 at
            // its end.
            while ((real = logIn.read(buffer)) > 0) {
                logOut.write(buffer, 0, real);
            }
        } finally {
            logOut.close();
        }
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void setComment(String comment, boolean withScreenshot) {
        this.comment = comment;
        // Without a screenshot, any bitmap already held is recycled now, so it is not added to the
        // bundle.
        if (!withScreenshot) {
            recycleScreenshot();
        }
    }

    public void startTask(Activity activity, boolean showDialog, String fileName) {
        uploaderTask = new UploaderTask(fileName);

        if (showDialog) {
            // Dialog id 10 is the progress dialog that onUploadCompleted later removes through the
            // activity.
            activity.showDialog(10);
        }
        uploaderTask.execute(new Uploader[]{this});
    }

    public void onUploadCompleted(UploaderTask.Result result) {
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            Activity activity = (Activity) progressDialog.getOwnerActivity();
            Context dialogContext;
            int messageId;
            // With an owner activity the dialog is removed through it. Without one, the dialog is
            // dismissed directly and the toast uses the dialog's own context.
            if (activity != null) {
                //noinspection deprecation
                activity.removeDialog(10);
                dialogContext = activity;
            } else {
                log.err(".uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
                dialogContext = progressDialog.getContext();
            }
            switch (result) {
                case OK:
                    messageId = StringIds.log_upload_succeeded;
                    break;
                case FAILED:
                    messageId = StringIds.log_upload_failed;
                    break;
                case INTERRUPTED:
                    messageId = StringIds.log_upload_interrupted;
                    break;
                default:
                    messageId = StringIds.log_upload_failed;
            }
            Toast.makeText(dialogContext, messageId, Toast.LENGTH_SHORT).show();
            // The callback receives the task name, so it must run before uploaderTask is cleared
            // below.
            if (result == UploaderTask.Result.OK && callback != null) {
                callback.accept(uploaderTask.getName());
            }
            if (result != UploaderTask.Result.OK && failureAction != null) {
                failureAction.run();
            }
            progressDialog = null;
        } else {
            // Without a progress dialog no toast is shown, but the callbacks run the same way.
            if (result == UploaderTask.Result.OK && callback != null) {
                callback.accept(uploaderTask.getName());
            }
            if (result != UploaderTask.Result.OK && failureAction != null) {
                failureAction.run();
            }
        }
        // Clearing the task, screenshot and both callbacks makes each callback apply to one upload
        // only.
        uploaderTask = null;
        recycleScreenshot();
        callback = null;
        failureAction = null;
    }

    /**
     * Registers callback for successfully sent log to get bundle name.
     */
    public final void setCallback(UploadNameCallback uploadNameCallback) {
        callback = uploadNameCallback;
    }

    /**
     * Registers runnable callback for successfully sent log.
     */
    public final void setRunnableCallback(Runnable runnable) {
        if (runnable != null) {
            // The wrapper ignores the bundle name and only runs the runnable.
            callback = name -> runRunnable(runnable, name);
        } else {
            callback = null;
        }
    }

    public void setFailureAction(Runnable failure) {
        // In restricted mode the action is not stored. The field keeps its current value, which
        // onUploadCompleted resets to null after each upload.
        if (!AllowedFeatures.isRestrictedMode()) {
            failureAction = failure;
        }
    }

    public final boolean uploadToUrl(final String url, String bundleName, InputStream archiveIn, String comment, boolean isPublicNetwork, ChartAdapter chartAdapter) {
        try {
            logDebug(".uploadLog Uploading log bundle to " + url);
            // Only an IOException turns into false; other exceptions propagate to the catch blocks
            // in uploadBundle.
            AbstractStorage.uploadStream(url, bundleName, archiveIn, comment, isPublicNetwork, chartAdapter);
            logDebug(".uploadLog Log bundle was successfully uploaded to " + url);
            return true;
        } catch (IOException e) {
            log.err(".uploadLog Error when uploading log bundle to " + url, e);
            return false;
        }
    }

    /**
     * Creates log bundle with included screenshot and uploads it to server.
     *
     * @return true if uploading was successful.
     * @throws IOException if exception occurred during uploading
     */
    public boolean uploadBundle(ChartAdapter chartAdapter, String name) throws IOException {
        log.log(".createBundleAndUpload");
        // The whole archive is built in memory before any network call.
        OutputStream os = new ByteArrayOutputStream();
        if (!createBundle(screenshot, comment, os)) {
            return false;
        }

        Pair<String, String> uploadName = getUploadName();
        String username = uploadName.first;
        AppConfig appConfig = AppConfig.instance;
        // With no config, the upload is treated as going over a public network.
        boolean isPublicNetwork = appConfig == null || appConfig.isPublicNetwork();
        // When an upload key is used, the log shows the key and the encoded user name; otherwise
        // it shows only the encoded user name.
        String usernameLog = StringUtils.isNotEmpty(uploadName.second)
                ? String.format("( logUploadName=%s username=%s)", username, IndexedStringBuilder.encodeValue(uploadName.second))
                : String.format("(username=%s)", IndexedStringBuilder.encodeValue(username));
        logDebug(String.format(".createBundleAndUpload uploading log with screenshot=%s, %s isPublicNetwork=%s", screenshot != null, usernameLog, isPublicNetwork));
        byte[] archiveData = ((ByteArrayOutputStream) os).toByteArray();
        logDebug(".createBundleAndUpload Uploading: tar archive size = " + archiveData.length);
        InputStream archiveIn = new ByteArrayInputStream(archiveData);
        if (saveArchive) {
            saveArchiveFile(archiveIn);
            // rewind so the archive is still uploaded in full
            archiveIn.reset();
        }
        boolean uploadSuccess = false;
        String url = null;
        try {
            url = SharedPersistentStorage.getLogUploadUrl();
            // The task's file name, not the stored comment, goes into uploadToUrl's comment
            // argument. The user comment is already inside the archive.
            uploadSuccess = uploadToUrl(url, username, archiveIn, name, isPublicNetwork, chartAdapter);
        } catch (Exception e) {
            log.err(".createBundleAndUpload Uploading log bundle failed, fallback to default url", e);
        }
        if (!uploadSuccess) {
            try {
                String defaultUrl = SharedPersistentStorage.getDefaultLogUploadUrl();
                // If reading the configured URL threw, url is still null and the default URL is
                // tried. The default is skipped only when it equals the URL that just failed.
                if (!defaultUrl.equals(url)) {
                    // rewind so the retry uploads the archive in full
                    archiveIn.reset();
                    uploadSuccess = uploadToUrl(defaultUrl, username, archiveIn, name, isPublicNetwork, chartAdapter);
                }
            } catch (Exception e) {
                log.err(".createBundleAndUpload Uploading log bundle by default url failed", e);
            }
        }
        return uploadSuccess;
    }

    /**
     * Creates bundle file archive containing screenshot, comment, extended logs and various service information.
     *
     * @return true if bundle was successfully created, false - otherwise
     */
    public static boolean createBundle(Bitmap screenshot, String comment, OutputStream os) {
        boolean res = false;
        TarWriter tarWriter = new TarWriter(os);
        try {
            // Entries are written in this order: screenshot, comment.txt, the LogManager's log
            // files, Android.log, bundleinfo.json, then finish().
            if (screenshot != null) {
                addScreenshot(tarWriter, screenshot);
            }
            if (!StringUtils.isEmpty(comment)) {
                // The comment is encoded as UTF-16, unlike the other text entries, which use the
                // platform default charset.
                tarWriter.writeBytesEntry(comment.getBytes(StandardCharsets.UTF_16), "comment.txt");
            }
            if (LogManager.getInstance() != null) {
                // The boolean from accepts is ignored; when it fails, the bundle simply lacks
                // those log files.
                LogManager.getInstance().accepts(tarWriter);
            }
            addAndroidLog(tarWriter);
            addBundleInfo(tarWriter);
            tarWriter.finish();
            res = true;
        } catch (InterruptedIOException e) {
            log.log(".createBundle Uploading log bundle interrupted", true);
        } catch (Exception e) {
            log.err(".createBundle Uploading log bundle failed", e);
            Log.e("aTws", LogManager.formatThrowable(e));
        }
        return res;
    }

    public static void addBundleInfo(TarWriter tarWriter) {
        AppConfig config = AppConfig.instance;
        String uname = config != null ? config.getUname() : null;
        // Without a user name, no bundleinfo.json entry is written.
        if (StringUtils.isEmpty(uname)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("settingsDirName", CloudStorage.encodeHex(uname));
            // When the provider is secure, each run of characters other than digits and dots in
            // the device id becomes "0.", so "x1.2" gives "0.1.2". Otherwise a fixed literal is
            // used.
            String version = MacAddressProvider.getInstance().isSecure()
                             ? MacAddressProvider.getInstance().getDeviceId().replaceAll("[^0-9.]+", "0.")
                             : "8.4.799";
            jsonObject.put("buildVersion", version);
            tarWriter.writeBytesEntry(jsonObject.toString().getBytes(), "bundleinfo.json");
        } catch (Exception e) {
            log.err(".addBundleInfoFile", e);
        }
    }

    public static void addScreenshot(TarWriter tarWriter, Bitmap screenshot) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect.
        screenshot.compress(Bitmap.CompressFormat.PNG, 90, baos);
        byte[] data = baos.toByteArray();
        tarWriter.writeBytesEntry(data, "Screenshot.png");
    }

    public static void addAndroidLog(TarWriter tarWriter) throws IOException {
        tarWriter.writeBytesEntry(readLogcat().getBytes(), "Android.log");
    }

    public static String getAppPrefix() {
        // The global-trader check takes precedence over the impact check. If this throws,
        // createFileName falls back to the third prefix.
        return AllowedFeatures.isGlobalTrader() ? "aGlobal" : AllowedFeatures.isImpactBuild() ? "aImpact" : "aTws";
    }

    public static void recycleScreenshot() {
        // Recycles only a live bitmap, then clears the field in every case, so a repeated call
        // does nothing.
        if (instance.screenshot != null && !instance.screenshot.isRecycled()) {
            instance.screenshot.recycle();
        }
        instance.screenshot = null;
    }

    public static void reportCrash(Activity activity, Runnable callback, Runnable failureAction) {
        instance.logType = LogType.CRASH;
        // Crash reports go out with no screenshot or progress dialog and a fixed comment. The file
        // name is built after logType is set to CRASH.
        uploadReportSilently(activity, callback, failureAction, false, "Automated error report", false, instance.getFileName());
    }

    public static void sendReport(Activity activity, boolean withScreenshotMode, LogType logType) {
        startReport(activity, withScreenshotMode, null, logType);
    }

    public static void startReport(Activity activity, boolean withScreenshotMode, String customName, LogType logType) {
        instance.withScreenshot = withScreenshotMode;
        boolean needScreenshot = withScreenshotMode;
        recycleScreenshot();
        instance.customName = customName;
        instance.logType = logType;

        View view = activity.getWindow().getDecorView();

        // The screenshot is taken 200 ms later, after the soft keyboard is hidden and the view
        // invalidated, so the capture can show the redrawn window. Dialog 9 opens only after the
        // capture.
        if (needScreenshot && view != null) {
            BaseUIUtil.hideSoftInputFromBinder(activity, view.getWindowToken());

            view.invalidate();

            Runnable screenshotRunnable = () -> captureAndShowDialog(view, activity);

            // new Handler() binds to the calling thread's Looper, so startReport must run on a
            // thread that has one, normally the UI thread.
            new Handler().postDelayed(screenshotRunnable, 200L);
        } else {
            activity.showDialog(9);
        }
    }

    public static void startUpload(Activity activity, boolean showDialog, boolean withScreenshot, String name, LogType logType, UploadNameCallback callback, Runnable failureAction) {
        // The name becomes the bundle comment. A screenshot is kept only if it was requested and
        // one was captured earlier.
        instance.setComment(name, withScreenshot && (instance.getScreenshot() != null));
        instance.setCallback(callback);
        instance.setFailureAction(failureAction);
        // The file name is created here, before readLogcat updates autoTriggered while this bundle
        // is built.
        instance.startTask(activity, showDialog, instance.createFileName(logType));
    }

    public static void captureAndShowDialog(View view, Activity activity) {
        captureScreenshot(view);
        activity.showDialog(9);
    }

    public static void captureScreenshot(View view) {
        recycleScreenshot();
        instance.screenshot = captureView(view);
    }

    public static Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache, so the result stays valid after the cache is
        // disabled on the next line.
        Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bm;
    }

    public static void uploadWithBitmap(Activity activity, Runnable uploadDoneRunnable, Runnable onFailure, Bitmap bitmap, String name, boolean showDialog, String fileName) {
        // Replaces the held bitmap directly; onUploadCompleted later recycles it through
        // recycleScreenshot.
        instance.screenshot = bitmap;
        instance.setComment(name, bitmap != null);
        instance.setRunnableCallback(uploadDoneRunnable);
        instance.setFailureAction(onFailure);
        instance.startTask(activity, showDialog, fileName);
    }

    public static void uploadReportSilently(Activity activity, Runnable uploadDoneRunnable, Runnable onFailure, boolean withScreenshot, String name, boolean showDialog, String fileName) {
        Bitmap screenshot = null;
        if (withScreenshot) {
            View view = activity.getWindow().getDecorView();
            if (view != null) {
                screenshot = captureView(view);
            } else {
                log.err(".uploadReportSilent can't create snapshot due decorView is null");
            }
        }
        uploadWithBitmap(activity, uploadDoneRunnable, onFailure, screenshot, name, showDialog, fileName);
    }

    public static void runRunnable(Runnable runnable, String name) {
        runnable.run();
    }

    public final void cancelUpload() {
        // cancel(true) returns true only for a task that has not finished. AsyncTask then calls
        // onCancelled instead of onPostExecute, so completion is reported here exactly once.
        if (uploaderTask != null && uploaderTask.cancel(true)) {
            onUploadCompleted(UploaderTask.Result.INTERRUPTED);
        }
    }

    public static void onProgressDialogCancel(DialogInterface dialog) {
        instance.cancelUpload();
    }

    public static ProgressDialog2 createProgressDialog(Activity activity) {
        // The dialog's cancel button cancels the running upload through the shared instance.
        ProgressDialog2 object = new ProgressDialog2(activity, activity.getResources().getString(StringIds.log_uploading), true, false, StringIds.cancel, dialog -> onProgressDialogCancel(dialog));
        // Storing the dialog lets updateProgress and onUploadCompleted reach it.
        instance.progressDialog = object;
        return object;
    }

    public static ProgressDialog2 createDialog(Activity activity) {
        return createProgressDialog(activity);
    }

    public static void bindClickListener(View button, final Activity activity, final boolean withScreenshotMode) {
        button.setOnClickListener(v -> onReportButtonClick(activity, withScreenshotMode, v));
    }

    public static void bindPreferenceClick(Preference preference, final Activity activity, final boolean withScreenshotMode) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(clicked -> onReportPreferenceClick(activity, withScreenshotMode, clicked));
        }
    }

    public static boolean onReportPreferenceClick(Activity activity, boolean withScreenshotMode, Preference preference) {
        sendReport(activity, withScreenshotMode, LogType.USER);
        return true;
    }

    public static void onReportButtonClick(Activity activity, boolean withScreenshotMode, View view) {
        sendReport(activity, withScreenshotMode, LogType.USER);
    }

    public static void logDebug(String msg) {
        if (log.extLogEnabled()) {
            log.log(msg);
        }
    }

    public static Pair<String, String> getUploadName() {
        AppConfig appConfig = AppConfig.instance;
        // When the config or the device provider is missing, a fixed placeholder name is returned.
        if (appConfig == null || MacAddressProvider.getInstance() == null) {
            return new Pair<>("earlycr", null);
        }

        // On a non-secure provider with an upload key, the key becomes the upload name and the
        // user name is returned as the second value.
        if (!MacAddressProvider.getInstance().isSecure() && StringUtils.isNotEmpty(appConfig.getLogUploadKey())) {
            return new Pair<>(appConfig.getLogUploadKey(), appConfig.getUname());
        }

        String uname = appConfig.getUname();

        if (DemoLoginPanel.isValidDemoEmail(uname)) {
            uname = StringTools.sanitizeUsername(uname);
        }

        String username = StringUtils.isEmpty(uname) ? MacAddressProvider.getInstance().getUsername() : uname;
        username = StringUtils.isEmpty(username) ? "Unknown" : username;
        // An empty user name falls back to the provider's user name, then to "Unknown". Spaces
        // become underscores and plus signs are removed, so "ab cd+1" becomes "ab_cd1".
        username = StringTools.replaceAll(username, " ", "_");
        username = StringTools.replaceAll(username, "+", "");
        return new Pair<>(username, null);
    }

    public static String readLogcat() throws IOException {
        // -d dumps the current buffer and exits, so the read loop ends; -v time prefixes each line
        // with its time.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");
        StringBuilder log = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }
        } finally {
            // The process is destroyed even if reading fails.
            process.destroy();
        }

        String logcat = log.toString();

        // Marks the shared instance as auto-triggered when any automated-test marker appears; file
        // names created later use this flag.
        instance.autoTriggered = containsIgnoredTag(logcat);

        return logcat;
    }

    /**
     * Each type carries the tag placed between underscores in the upload file name.
     */
    public enum LogType {
        USER("ULOG"),
        CRASH("CRASH"),
        AUTO("ROBO"),
        AUTO_CRASH("ROBOC"),
        FEEDBACK("FDBK");

        private final String m_tag;

        LogType(String tag) {
            this.m_tag = tag;
        }

        public String tag() {
            return m_tag;
        }
    }

    public static boolean containsIgnoredTag(String logcat) {
        boolean result = false;
        for (String ignoredTag : ignoredTags) {
            // Stops at the first marker found; returns false when none matches.
            result = logcat.contains(ignoredTag);
            if (result) {
                break;
            }
        }
        return result;
    }

    public String getFileName() {
        return createFileName(logType);
    }

    public String createFileName(LogType type) {
        // A null type counts as CRASH. When autoTriggered is set, CRASH gives "_ROBOC_" and every
        // other type gives "_ROBO_". When it is unset, USER gives "_ULOG_".
        type = type != null ? type : LogType.CRASH;
        String underscore = "_";
        String appPrefix = "";
        try {
            appPrefix = getAppPrefix();
        } catch (Throwable e) {
            logDebug(".createFileName: can not get app prefix, fallback to aTws");
            appPrefix = "aTws";
        }
        String middle = underscore + (autoTriggered ? (type == LogType.CRASH ? LogType.AUTO_CRASH : LogType.AUTO) : type).tag() + underscore;
        return DateUtils2.appendTimestamp(appPrefix + middle, ".tar.gz.zip");
    }

    public boolean isWithScreenshot() {
        return withScreenshot;
    }

    /**
     * Receives the task's file name after a successful upload.
     */
    public interface UploadNameCallback {
        void accept(String name);
    }
}
