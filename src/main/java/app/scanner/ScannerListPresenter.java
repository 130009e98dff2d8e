/*
 * Builds the rows of the scanner list from a ScannerRepository and reacts to the repository's
 * callbacks. The owner supplies the row model and the repository, and start subscribes the
 * listener. Each add, insert or remove changes the repository, then posts refresh through the
 * owner. refresh rebuilds every row: a scanners header, one row per scanner and, when cloud
 * scanners are enabled, a cloud section. Both callbacks set pending, which the owner reads to hide
 * its progress indicator.
 */
package app.scanner;

import amc.table.ListState;

import java.util.Iterator;
import java.util.List;

import logic.ScannerListOwner;

import model2.ArrayListBase;
import model2.ListViewModel;

import utils.DelimitedVector;

import scannerdata.ScannerBlob;
import scannerdata.ScannerEntry;
import scannerdata.ScannerItem;
import scannerdata.ScannerRepository;

import texts.AppStrings;

public class ScannerListPresenter {

    public final ListViewModel table;
    public final ScannerListOwner view;
    public final ScannerRepository repository;
    public boolean pending;
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    public ScannerRepository.Listener listener = new ScannerRepository.Listener() {
        @Override
        public void onError(String s) {
            // Errors go to the owner's selectScanner, which reports the message.
            pending=true;
            view.selectScanner(s);
        }

        @Override
        public void onLoaded() {
            pending=true;
            view.post(refreshTask);
        }
    };
    
    public ScannerListPresenter(ScannerListOwner scannerListOwner) {
        view = scannerListOwner;
        table = view.getModel();
        table.setListState(ListState.LOADING, AppStrings.get(AppStrings.LOADING));
        repository = view.getDataSource();
    }

    /**
     * Adds a cloud header (type 2), then one scanner row per blob in list order. An empty list
     * leaves only the header.
     */
    public final void addSearchResults(List list) {
        ScannerRow ar;
        DelimitedVector delimitedVector = table.getItems();
        ar = new ScannerRow(null, 2);
        delimitedVector.add(ar);
        ScannerBlob scannerBlob;
        for(Iterator iterator = list.iterator(); iterator.hasNext(); delimitedVector.add(new ScannerRow(scannerBlob, 0)))
            scannerBlob = (ScannerBlob) iterator.next();

    }

    public void addScanner(ScannerEntry scannerentry) {
        // Passing the current size as the index appends at the end.
        insertScanner(scannerentry,repository.getScanners().size());
    }

    public void insertScanner(ScannerEntry scannerentry,int i) {
        repository.insertScanner(scannerentry,i);
        scheduleRefresh();
    }

    public final void refresh() {
        ArrayListBase arraylistbase = table.getItems();
        arraylistbase.removeAllElements();
        List list = repository.getScanners();
        int i = list.size();
        arraylistbase.add(new ScannerRow(null, 1));
        for( int j = 0; j < i; j++) {
            ScannerItem scannerItem = (ScannerItem)list.get(j);
            arraylistbase.add(new ScannerRow(scannerItem, 0));
        }

        // Cloud section: its results, or a status row
        if(DefaultScannerManager.isCloudScannerEnabled()) {
            List list1 = repository.getBlobs();
            if(list1 != null) {
                addSearchResults(list1);
            } else if(!repository.isLoaded()) {
                arraylistbase.add(new ScannerRow(null, 2));
                arraylistbase.add(new ScannerRow(null, 3));
            } else if(!arraylistbase.isEmpty()) {
                arraylistbase.add(new ScannerRow(null, 2));
                arraylistbase.add(new ScannerRow(null, 4));
            } else {
                table.setListState(ListState.EMPTY, null);
            }
        }
        table.fireDataChanged();
    }

    public void scheduleRefresh() {
        view.post(refreshTask);
    }

    public void removeScanner(ScannerEntry scannerentry) {
        repository.removeScanner(scannerentry);
        scheduleRefresh();
    }

    public void start() {
        // Resets pending, so only a callback after this subscription marks the list as updated.
        pending = false;
        repository.subscribe(listener);
    }

    public boolean isPending() {
        return pending;
    }


}
