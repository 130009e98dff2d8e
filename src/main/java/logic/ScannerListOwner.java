package logic;

import android.os.Handler;
import android.os.Looper;

import model2.ListViewModel;

import scannerdata.ScannerRepository;

/**
 * The list of the user's scanners, as its presenter (app.scanner.ScannerListPresenter) sees it:
 * the rows' model, where the scanners come from, and where a failure is shown.
 */
public interface ScannerListOwner {

    ListViewModel getModel();

    ScannerRepository getDataSource();

    /** Shows why the scanners couldn't be loaded. */
    void selectScanner(String error);

    /** Runs the task on the UI thread. */
    default void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
