/*
 * Keeps the in-memory list of bulletins and drives how they are shown as popups. Incoming
 * bulletins arrive through addBulletin, which hops onto the UI thread to validate and insert them,
 * replace older ones from the same exchange, and schedule timed removal of final exchange
 * bulletins. A debounced check on a main-thread Handler then opens the popup dialog for the newest
 * undismissed popup bulletin. A current-bulletin id, shared by the navigation, removal and lookup
 * methods, tracks the one being viewed. Dismissals are recorded in a BulletinId store that is
 * loaded from and saved to user persistent storage.
 */
package atws.shared.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import atws.shared.activity.login.LoginView;
import atws.shared.app.AppHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import bulletins.BulletinId;
import bulletins.BulletinListener;
import bulletins.PopupBlockingActivity;
import app.pushui.TwsPushListener;

import control.ConnectionController;

import db.FileSinkImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.navigation.NavigationHub;

import text.StringUtils;

import utils.DelimitedVector;
import utils.Logger2;
import utils.ObjectFilter;
import utils.RepeatingTimer;

/**
 * Handler for bulletins.
 * If 'exchange specific' bulletin comes - previous bulletin from the same exchange will be replaced by new one.
 * Final 'exchange specific' bulletins are removed automatically after 10 minutes.
 * If there are several bulletins, they can be browsed as previous/next.
 * <p/>
 * Dismissed bulletins are stored into user persistence ('BulletinId' object stores data), so a dismissed
 * 'popup' bulletin will not pop up again.
 * If a bulletin comes with an ID lower than the first ID of the current sequence, data in 'BulletinId' object
 * is reset and bulletins collection erased.
 */
public class BulletinsMessageHandler {
    /**
     * Id of the bulletin being viewed; Integer.MIN_VALUE means none is selected, and resolveIndex
     * then falls back to the first bulletin.
     */
    private int currentId = Integer.MIN_VALUE;
    /**
     * Created on the UI thread by the constructor and used only by schedulePopupCheck to post and
     * cancel popupRunnable.
     */
    private Handler handler;
    private final AppHost host;
    /**
     * Records which bulletins were dismissed; loadFromPersistent replaces this instance with the
     * stored one.
     */
    private BulletinId dataStore = new BulletinId("");

    /**
     * Runnable used to trigger popup dialog.
     */
    private final Runnable popupRunnable = new Runnable() {
        // Runs on the handler after the 500 ms delay; it is skipped entirely while the foreground
        // activity is a PopupBlockingActivity.
        public void run() {
            Activity activity = host.activity();
            if (activity instanceof PopupBlockingActivity) {
                return;
            }
            int id = findTopPopupId();
            if (id > -1) {
                showDialog(activity, id);
            }
        }
    };

    /**
     * First bulletin ID of the current sequence of bulletins.
     */
    private int serverId;

    /**
     * If  true, dialog with 'popup' bulletins will pop up automatically as soon as new bulletin added.
     */
    private boolean popupEnabled;
    /**
     * Kept in arrival order, so the highest index holds the most recently added bulletin.
     */
    private final DelimitedVector bulletins = new DelimitedVector();
    /**
     * Maps each pending removal timer to the remover it will run, so timers can be cancelled and
     * their removals run early.
     */
    private final Map removers = new HashMap();
    private BulletinListener listener;

    public BulletinsMessageHandler(AppHost host) {
        this.host = host;
        // The Handler is built inside a UI-thread runnable so that it binds to the main looper
        // rather than to the caller's thread.
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            public void run() {
                handler = new Handler();
            }
        });
    }

    /**
     * Cancels every pending 10-minute timer and removes its bulletin right away instead of waiting
     * for the delay.
     */
    private void cancelRemovers() {
        for (Iterator i = removers.keySet().iterator(); i.hasNext(); ) {
            RepeatingTimer timer = (RepeatingTimer) i.next();
            timer.cancel();
            BulletinRemover r = (BulletinRemover) removers.get(timer);
            if (r != null) {
                r.removeBulletin();
            }
        }
        removers.clear();
    }

    /**
     * Besides returning the bulletin, a match moves currentId to it; a negative id returns null
     * before any search.
     */
    FileSinkImpl findById(final int id) {
        if (id < 0) {
            return null;
        }
        int i = bulletins.indexWhere(new ObjectFilter() {
            public boolean accept(Object objectToTest) {
                FileSinkImpl i = (FileSinkImpl) objectToTest;
                return i.id().intValue() == id;
            }
        });
        if (i > -1) {
            currentId = id;
            return (FileSinkImpl) bulletins.get(i);
        }
        return null;
    }

    public boolean hasBulletins() {
        return bulletins.size() > 0;
    }

    /**
     * @return - returns true if next bulletin exist
     */
    public boolean hasNext() {
        FileSinkImpl next = findAdjacent(Action.NEXT);
        return next != null;
    }

    /**
     * @return - returns true if previous bulletin exist.
     */
    public boolean hasPrevious() {
        FileSinkImpl i = findAdjacent(Action.PREVIOUS);
        return i != null;
    }

    /**
     * Scans from newest to oldest and returns the id of the newest popup bulletin that has not
     * been dismissed, or -1 if there is none.
     */
    private int findTopPopupId() {
        for (int i = bulletins.size() - 1; i > -1; i--) {
            FileSinkImpl b = (FileSinkImpl) bulletins.get(i);
            if (dataStore.isNotDismissed(b) && b.isPopup()) {
                return b.id().intValue();
            }
        }
        return -1;
    }

    /**
     * The refresh, the save and the worker-thread callback happen only when markDismissed reports
     * a change, so dismissing the same bulletin twice does them once.
     */
    void dismiss(final FileSinkImpl bulletin) {
        if (dataStore.markDismissed(bulletin)) {
            refreshActivity();
            saveToPersistent();


            AppWorkerThread wt = AppWorkerThread.getInstance();
            if (wt != null) {
                wt.execute(new Runnable() {
                    public void run() {
                        FileSinkImpl.onDismissed(bulletin);
                    }
                });
            }
        }
    }

    /**
     * Any action other than NEXT steps back one index, and a result outside the list gives null.
     * Example: with three bulletins and the current one at index 2, NEXT gives index 3 and so
     * null, while PREVIOUS gives index 1.
     */
    private FileSinkImpl findAdjacent(Action action) {
        int i = findCurrentIndex();
        if (i < 0) {
            return null;
        }
        i = action == Action.NEXT ? (i + 1) : (i - 1);
        return i >= 0 && i < bulletins.size() ? (FileSinkImpl) bulletins.get(i) : null;
    }

    /**
     * Pending timers are flushed first so that their bulletins are marked dismissed before the
     * store is saved; clear then posts its own runnable to reset the state.
     */
    public void restore() {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            public void run() {
                cancelRemovers();
                saveToPersistent();
                clear();
            }
        });
    }

    /**
     * Scheduled by a RepeatingTimer; run moves the work onto the UI thread, where the shared list
     * and current id are changed.
     */
    public class BulletinRemover implements Runnable {
        private final FileSinkImpl bulletin;

        public BulletinRemover(FileSinkImpl bulletin) {
            this.bulletin = bulletin;
        }

        private void removeBulletin() {
            BulletinsMessageHandler.this.removeBulletin(bulletin);
        }

        public void run() {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                public void run() {
                    removeBulletin();
                    notifyListener();
                }
            });
        }
    }

    /**
     * Must run on the UI thread. It rejects bulletins with an invalid id and duplicate ids, and
     * treats an id below serverId as the start of a new server sequence.
     */
    private void registerBulletin(final FileSinkImpl bulletin) {
        final Integer id = bulletin.id();
        if (!bulletin.hasValidId()) {
            Logger2.log("Bulletins Handler: " + bulletin + " igored since wrong msg server ID=" + id);
            return;
        }
        if (isRegistered(id)) {
            Logger2.log("Bulletins Handler: " + bulletin + " igored since already registered in system.");
            return;
        }
        // The first bulletin sets serverId. A later bulletin with a smaller id wipes the timers,
        // the list and the dismissal store. Example: with serverId 100, id 40 clears everything
        // and serverId becomes 40.
        if (serverId == 0) {
            serverId = id.intValue();
        } else if (serverId > id.intValue()) {
            // Timers here are only cancelled and their removers are not run, unlike
            // cancelRemovers, because the whole list is cleared just below.
            for (Iterator i = removers.keySet().iterator(); i.hasNext(); ) {
                ((RepeatingTimer) i.next()).cancel();
            }
            removers.clear();
            bulletins.clear();
            dataStore.clear();
            serverId = id.intValue();
        }

        if (bulletin.isExchangeSpecific()) {
            if (Logger2.extLogEnabled()) {
                Logger2.log("Bulletins Handler: is received exch. specific " + bulletin);
            }
            String mask = bulletin.exchange();
            FileSinkImpl currentForExchangeGroup = null;
            // Only the first bulletin whose exchange string matches is replaced, and it is removed
            // through removeBulletin, so it is also marked dismissed.
            for (int i = 0; i < bulletins.size(); i++) {
                FileSinkImpl b = (FileSinkImpl) bulletins.get(i);
                if (StringUtils.equalStrings(b.exchange(), mask)) {
                    currentForExchangeGroup = b;
                    break;
                }
            }
            if (currentForExchangeGroup != null) {
                if (Logger2.extLogEnabled()) {
                    Logger2.log("Bulletins Handler: exch. specific " + bulletin + " replaced " + currentForExchangeGroup);
                }
                removeBulletin(currentForExchangeGroup);
            }

            if (bulletin.isFinal()) {
                if (Logger2.extLogEnabled()) {
                    Logger2.log("Bulletins Handler: FINAL exch. specific " + bulletin + " will be removed in 10 minutes.");
                }
                BulletinRemover rr = new BulletinRemover(bulletin);
                // The delay is 10 * 60 * 1000 = 600000 ms, which is ten minutes.
                RepeatingTimer tt = RepeatingTimer.startDelayed("Exch_Resolution_Bulletin_Remover", 10 * 60 * 1000, rr);
                removers.put(tt, rr);
            }
        }


        if (bulletin.isPopup()) {
            if (Logger2.extLogEnabled()) {
                Logger2.debug("Bulletins Handler:  added to top 'popup' " + bulletin);
            }
            bulletins.add(bulletin);
            // With no listener attached, a new popup bulletin becomes current so the dialog opens
            // on it.
            if (listener == null) {
                setCurrentId(id.intValue());
            }
        } else {
            bulletins.add(bulletin);
        }
        schedulePopupCheck();
    }

    public void loadAsync() {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            public void run() {
                loadFromPersistent();
            }
        });
    }

    /**
     * Runs on the UI thread via loadAsync. If no user storage exists yet, the current dataStore is
     * kept unchanged.
     */
    private void loadFromPersistent() {
        PersistentStorage ps = UserPersistentStorage.getInstance();
        if (ps != null) {
            dataStore = ps.getBulletin();
            Logger2.info("Bulletins read data from persistent:" + dataStore, true);
        } else {
            Logger2.info("Bulletins read data omitted from persistent!", true);
        }
    }

    /**
     * The bulletin is marked dismissed first, and the current selection is moved while the
     * bulletin is still in the list, because findAdjacent locates neighbours from its index.
     */
    private void removeBulletin(FileSinkImpl bulletin) {
        dismiss(bulletin);
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.log("Bulletins Handler:  remove bulletin ID=" + bulletin.id() + "/ current ID=" + currentId);
        }
        if (currentId == bulletin.id().intValue()) {
            int cc = currentId;
            FileSinkImpl b;
            // showAdjacent acts only when a listener is set; without one, currentId keeps the
            // removed id, and resolveIndex later falls back to index 0 because that id is no
            // longer found.
            if (hasNext()) {
                showAdjacent(Action.NEXT);
                b = getCurrent();
                if (Logger2.extLogEnabled()) {
                    Logger2.debug("Current with ID='" + cc + "' has been removed and replaced by next with id=" + (b != null ? b.id() : "none"));
                }
            } else if (hasPrevious()) {
                showAdjacent(Action.PREVIOUS);
                b = getCurrent();
                if (Logger2.extLogEnabled()) {
                    Logger2.debug("Current with ID='" + cc + "' has been removed and replaced by previous with id=" + (b != null ? b.id() : "none"));
                }
            } else {
                currentId = Integer.MIN_VALUE;
            }
        }
        bulletins.remove(bulletin);
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.log("Bulletins Handler: " + bulletin + " has been removed.");
        }
    }

    private void saveToPersistent() {
        PersistentStorage ps = UserPersistentStorage.getInstance();
        if (ps != null) {
            ps.setBulletinId(dataStore);
        }
    }

    /**
     * Does nothing when there is no activity or when a listener is already attached. The dialog is
     * shown only from an AppCompatActivity, through its support fragment manager under the tag
     * "PopupBulletin".
     */
    private void showDialog(Activity activity, int id) {
        Logger2.log("Show bulletin dialog. Activity:" + activity + " " + (listener == null));
        if (activity == null || listener != null) {
            return;
        }

        if (id > -1 && activity instanceof AppCompatActivity) {
            Bundle bb = new Bundle();
            bb.putInt("atws.act.order.orderId", id);
            NavigationHub.getFyiHub().getLaunchIntents().show(((AppCompatActivity) activity).getSupportFragmentManager(), "PopupBulletin");

        }
        refreshActivity();
    }

    /**
     * Ignored when no listener is attached. Otherwise it moves currentId to the neighbour and
     * pushes that bulletin to the listener.
     */
    public void showAdjacent(Action action) {
        if (listener != null) {
            FileSinkImpl b = findAdjacent(action);
            if (b != null) {
                setCurrentId(b.id().intValue());
                listener.updateFromBulletinHandler(b);
            } else {
                Logger2.err("Bulletins Handler: 'Show next/prev' failed since bulletin is null.");
            }
            refreshActivity();
        }
    }

    /**
     * Removing the pending callback before posting debounces the check, so several calls within
     * 500 ms lead to a single popup check.
     */
    private void schedulePopupCheck() {
        if (popupEnabled) {
            handler.removeCallbacks(popupRunnable);
            handler.postDelayed(popupRunnable, 500L);
        }
    }

    /**
     * Login screens and a missing activity are skipped. Otherwise a TwsPushListener activity is
     * told of the change, and a popup check is scheduled.
     */
    void refreshActivity() {
        Activity activity = host.activity();
        if (activity == null) {
            return;
        }

        // login screens
        if (activity instanceof LoginView) {
            return;
        }

        if (activity instanceof TwsPushListener) {
            ((TwsPushListener) activity).onBulletinsUpdated(this);
        }
        schedulePopupCheck();
    }

    /**
     * Counts every bulletin that has not been dismissed, whether or not isPopup is set.
     */
    public int countPopupBulletins() {
        int cc = 0;
        for (int i = bulletins.size() - 1; i > -1; i--) {
            FileSinkImpl b = (FileSinkImpl) bulletins.get(i);
            if (dataStore.isNotDismissed(b)) {
                cc++;
            }
        }
        return cc;
    }

    /**
     * Prefers the first undismissed popup and falls back to the first undismissed bulletin of any
     * kind. Example: with [dismissed popup, live plain, live popup] it returns 2; if the last one
     * is plain instead, it returns 1. It returns -1 only when all are dismissed.
     */
    public int findFirstPopupIndex() {
        int firstPopup = -1;
        for (int i = 0; i < bulletins.size(); i++) {
            FileSinkImpl b = (FileSinkImpl) bulletins.get(i);
            if (dataStore.isNotDismissed(b)) {
                if (b.isPopup()) {
                    return i;
                }
                if (firstPopup == -1) {
                    firstPopup = i;
                }
            }
        }
        return firstPopup;
    }

    private void notifyListener() {
        BulletinListener l = listener;
        if (l == null) {
            return;
        }
        FileSinkImpl current = getCurrent();
        l.updateFromBulletinHandler(current);
    }

    public void setListener(BulletinListener l) {
        listener = l;
    }

    /**
     * Because findFirstPopupIndex falls back to any undismissed bulletin, this is true only when
     * the list is empty or every bulletin is dismissed.
     */
    public boolean hasNoPopups() {
        int sz = bulletins.size();
        if (sz == 0) {
            return true;
        }
        int index = findFirstPopupIndex();
        return index < 0;
    }

    /**
     * Callers may be on any thread; all changes are posted to the UI thread. popupEnabled follows
     * the latest bulletin, so a dismissed or non-popup arrival turns automatic popups off.
     */
    public void addBulletin(final FileSinkImpl bulletin) {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            public void run() {
                registerBulletin(bulletin);
                notifyListener();
                popupEnabled = bulletin.isPopup() && dataStore.isNotDismissed(bulletin);
                refreshActivity();
            }
        });
    }

    public int size() {
        return bulletins.size();
    }

    /**
     * Also wipes the dismissal records and resets serverId to 0, so the next bulletin starts a new
     * sequence; pending removal timers are not cancelled here.
     */
    public void clear() {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            public void run() {
                bulletins.clear();
                currentId = Integer.MIN_VALUE;
                serverId = 0;
                dataStore.clear();
                refreshActivity();
            }
        });
    }

    /**
     * Matches by id with equalObjects, so equal Integer values count as the same bulletin even
     * when they are different objects.
     */
    private boolean isRegistered(final Integer id) {
        int index = bulletins.indexWhere(new ObjectFilter() {
            public boolean accept(Object objectToTest) {
                FileSinkImpl i = (FileSinkImpl) objectToTest;
                return StringUtils.equalObjects(i.id(), id);
            }
        });
        return index >= 0;
    }

    private void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public FileSinkImpl getCurrent() {
        return getCurrent(false);
    }

    /**
     * A resolved index outside the list falls back to the first bulletin and makes it current. An
     * empty list logs an error and returns null.
     */
    public FileSinkImpl getCurrent(boolean checkNextPopup) {
        int index = resolveIndex(checkNextPopup);
        FileSinkImpl b = index >= 0 && index < bulletins.size() ? (FileSinkImpl) bulletins.get(index) : null;
        if (b == null) {
            if (bulletins.size() > 0) {
                b = (FileSinkImpl) bulletins.get(0);
                setCurrentId(b.id().intValue());
            } else {
                Logger2.err("Bulletins Handler: Dialog has been opened without any Bulletin");
            }
        }
        return b;
    }

    public int findCurrentIndex() {
        return resolveIndex(false);
    }

    /**
     * If bulletin ID is known and exists in system this bulletin will be used as current.
     *
     * @param checkNextPopup - if true we will search for the 'first' popup bulletin and this bulletin
     *                       will be marked as 'current'.
     * @return - index of element which has to be visible.
     */
    int resolveIndex(boolean checkNextPopup) {
        int index = -1;
        if (!checkNextPopup) {
            if (currentId < 0 || bulletins.size() == 0) {
                //if no any ID was provided and we have bulletins in collection we will
                //show the fisrt of them.
                return bulletins.size() > 0 ? 0 : -1;
            }
        }
        // When checkNextPopup is true, the first undismissed bulletin, preferring popups, becomes
        // current before any id lookup.
        if (checkNextPopup && !hasNoPopups()) {
            index = findFirstPopupIndex();
            if (index >= 0) {
                FileSinkImpl b = (FileSinkImpl) bulletins.get(index);
                currentId = b.id().intValue();
            }
        }
        if (index < 0 && currentId > 0) {
            index = bulletins.indexWhere(new ObjectFilter() {
                public boolean accept(Object objectToTest) {
                    FileSinkImpl i = (FileSinkImpl) objectToTest;
                    return StringUtils.equalObjects(i.id(), currentId);
                }
            });
        }
        // A miss returns 0 even for an empty list, so callers must bounds-check the index as
        // getCurrent does.
        return index >= 0 ? index : 0;
    }

    public enum Action {
        PREVIOUS, NEXT, START, STOP
    }
}
