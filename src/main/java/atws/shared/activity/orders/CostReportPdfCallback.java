/*
 * Requests a cost report PDF and opens it once it arrives. onSuccess sends the report data as a
 * JSON body to the given URL through an AbstractStorage, which writes to the file chosen by the
 * subclass in getPdfFile(); RestWebAppSsoParamsMgr.openWebApp then starts that storage with single
 * sign-on parameters. When the file arrives, it is opened as "application/pdf", but only if the
 * listener is still open. Each failure path releases the listener's host state before an error is
 * shown.
 */
package atws.shared.activity.orders;

import android.app.Activity;

import atws.shared.activity.base.ActivityHost;
import atws.shared.persistent.TempFileUtils;
import atws.shared.web.AbstractStorage;

import app.resources2.ResourceStrings;

import resources.StringIds;

import ssoserver.RestWebAppSsoParamsMgr;

import text.ILogger;

import utils.Logger;
import utils.Logger2;
import utils.ResultCallback;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Callback to request cost report pdf file.
 * <br/>
 * If the file is downloaded successfully, it is opened as a pdf.
 */
public abstract class CostReportPdfCallback implements ICostReportCallback {

    /**
     * Named after getClass(), so log lines carry the concrete subclass's simple name rather than
     * this abstract class's name.
     */
    public
    final ILogger logger = new Logger(getClass().getSimpleName());

    /**
     * The handler whose waiting state the host holds during the request; its isOpen() decides
     * whether a received file is opened.
     */
    public final ActivityHost.ActivityHandler listener;
    public ActivityHost host;

    public CostReportPdfCallback(final ActivityHost _host,
            final ActivityHost.ActivityHandler _listener) {
        host = _host;
        listener = _listener;
    }

    @Override
    public void onFailure(final String errorMessage) {
        // Releasing first ends the waiting state even when showError is what the user sees next.
        host.releaseState(listener);
        logger.err("Requesting Cost Report pdf failed. Error message: " + errorMessage);
        host.showError(errorMessage);
    }

    /**
     * Get pdf file which will be opened after request is done.
     *
     * @return pdf file
     */
    public abstract File getPdfFile();

    /**
     * Request Cost Report pdf file.
     *
     * @param reportData data for request pdf file
     * @param url url which will be used for request a pdf file
     */
    @Override
    public void onSuccess(final JSONObject reportData,
            final String cacheKeyId,
            final String url) {

        // With no activity there is nothing to open the PDF in, so the else branch reports a
        // localized error through onFailure, which also releases the state.
        final Activity activity = host.activity();
        if (activity != null) {
            final File pdfFile = getPdfFile();

            final String jsonStr = reportData.toString();
            final HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");

            // The storage is given the URL, the target file, the JSON body, the headers and the
            // callback that handles the outcome.
            AbstractStorage storage = new AbstractStorage(
                    url,
                    pdfFile,
                    jsonStr,
                    headers,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(final Object result) {
                            // The result is cast to File; any other result type would throw
                            // ClassCastException here.
                            onFileReceived((File) result);
                        }

                        @Override
                        public void onFailure(final String error) {
                            host.releaseState(listener);
                            Logger2.error(error);
                            host.showError(ResourceStrings.getString(StringIds.cost_report_pdf_error));
                        }

                        // When the listener is closed, the state is not released here and the file
                        // stays on disk unopened; otherwise the file from getPdfFile(), captured
                        // above, is opened.
                        public void onFileReceived(final File file) {
                            if (!listener.isOpen()) {
                                logger.err("Hourglass canceled, skip PDF download callback. File is saved, but not opened automatically.");
                            } else {
                                host.releaseState(listener);
                                TempFileUtils.openFile(pdfFile, activity, "application/pdf");
                            }
                        }

                    });

            // Nothing is requested before this call; the storage runs through the web-app SSO flow
            // with the SSO type named here.
            RestWebAppSsoParamsMgr.openWebApp(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, storage);
        } else {
            logger.err("Cannot request Cost Report pdf, activity is missing");
            onFailure(ResourceStrings.getString(StringIds.cost_report_pdf_error));
        }
    }
}
