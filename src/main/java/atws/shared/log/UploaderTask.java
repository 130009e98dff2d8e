/*
 * Runs one log upload on a background thread through AsyncTask and reports back to the Uploader.
 * doInBackground calls uploadBundle with the task itself as the progress adapter, and progress is
 * relayed to the dialog on the UI thread. onPostExecute passes the result to onUploadCompleted.
 */
package atws.shared.log;

import android.os.AsyncTask;

import upload.ChartAdapter;

import utils.Logger2;

public class UploaderTask extends AsyncTask implements ChartAdapter {

    public enum Result {
        OK,
        FAILED,
        INTERRUPTED
    }

    public Uploader uploader;
    public final String name;

    public UploaderTask(String name) {
        this.name = name;
    }

    @Override
    public void onProgress(int value) {
        // Progress values are scaled by ten before publishing, so 7 becomes 70.
        publishProgress(new Integer[]{value * 10});
    }

    public Result doUpload(Uploader... params) {
        Result result = Result.OK;
        uploader = params[0];
        try {
            String actualName = name;
            if (!uploader.uploadBundle(this, actualName)) {
                result = Result.FAILED;
            }
        } catch (Throwable e) {
            Logger2.logError("uploadBitmapaAndLogToAcme failed", e);
            result = Result.FAILED;
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void finish(Result result) {
        // A cancelled task reports INTERRUPTED, whatever doUpload returned.
        uploader.onUploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
    }

    public void reportProgress(Integer... progress) {
        uploader.updateProgress(progress[0]);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return doUpload((Uploader[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        finish((Result) result);
    }

    @Override
    public void onProgressUpdate(Object[] progress) {
        reportProgress((Integer[]) progress);
    }
}
