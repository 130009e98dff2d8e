package atws.screens.chainsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import app.quotes.QuotesPageTracker;
import app.resources2.ResourceStrings;
import app.watchlist.sync.TimeoutGuard;
import app.watchlist.sync.WatchlistSyncHelper;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.QuotesSubscription2;
import atws.activity.storage.WatchlistSyncActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app.AppWorkerThread;
import atws.screens.StandInTest;
import backendstub.Backend;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import cloud.CloudStorage;
import contracts.QuotePersistentItem;
import utils.QuoteList;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static atws.screens.StandInTest.texts;

/**
 * A user whose lists the session keeps in the cloud storage (the stand-in's dave, RESTRICTIONS 4): the phone's
 * watchlists, exported to the cloud storage (the backend's stand-in signs, its web pages keep the file), come
 * back through the sync screen that the sync prompt opens: a watchlist deleted on the phone since is offered for import
 * and Apply stores it again, the main screen's watchlist still showing the page it showed; a device that exported
 * nothing is said to have no watchlists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.chainsync.watchlistsync", qualifiers = "w360dp-h1800dp")
public class WatchlistSyncTest {
    @BeforeClass
    public static void startBackendWithCloud() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("dave", "pass789")).cloud("dave"));
        System.setProperty(CloudStorage.ENDPOINT_PROPERTY, "http://" + System.getProperty("backend.web"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
        System.clearProperty(CloudStorage.ENDPOINT_PROPERTY);
    }

    @Test
    public void aWatchlistDeletedSinceTheExportComesBackFromTheSyncScreen() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("dave", "pass789");
        UserPersistentStorage storage = UserPersistentStorage.instance();
        List<QuotePagePersistentItem> phone = new ArrayList<>(storage.getAllItems());
        QuotePagePersistentItem mine = WatchlistSyncHelper.createPage("MINE", new QuoteList(List.of(
                new QuotePersistentItem.Builder(new ConidExchange("265598@SMART")).withSecType("STK").build())));
        List<QuotePagePersistentItem> withMine = new ArrayList<>(phone);
        withMine.add(mine);
        save(storage, withMine);

        CountDownLatch exported = new CountDownLatch(1);
        boolean[] written = new boolean[1];
        WatchlistSyncHelper.exportSilently(new TimeoutGuard() {
            @Override
            public void onCancel() {
                written[0] = true;
                exported.countDown();
            }

            @Override
            public void onTimeout() {
                exported.countDown();
            }
        });
        assertTrue(exported.await(15, TimeUnit.SECONDS));
        assertTrue("the export failed", written[0]);
        save(storage, phone);
        assertFalse(names(storage).contains("MINE"));
        String shown = watchlist().getCurrentPage().getName();

        // the sync prompt (no screen returns it for its dialog id 52 yet: shown here)
        AlertDialog prompt = (AlertDialog) WatchlistSyncHelper.showSyncDialog(main, 52);
        prompt.show();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = started(main);
        assertEquals(WatchlistSyncActivity.class.getName(), intent.getComponent().getClassName());
        WatchlistSyncActivity sync = open(WatchlistSyncActivity.class, intent);
        idle(3000);
        List<String> texts = texts(sync);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("MINE")));
        Button apply = sync.findViewById(R.id.apply_button);
        assertTrue(texts.toString(), apply.isShown() && apply.isEnabled());
        apply.performClick();
        idle(2000);
        assertTrue(names(storage).toString(), names(storage).contains("MINE"));
        // the main screen's watchlist, read again, still shows the page it showed
        assertEquals(shown, watchlist().getCurrentPage().getName());

        // the tablet exported nothing: its tab says so
        ((TabLayout) sync.findViewById(R.id.device_tabs)).getTabAt(2).select();
        idle(2000);
        TextView info = sync.findViewById(R.id.info_text);
        assertTrue(texts(sync).toString(), info.isShown() && info.getText().toString().contains(ResourceStrings.getString(R.string.device_tablet).toLowerCase()));

        // a page added while a save waits for the worker thread stays in the list
        CountDownLatch busy = new CountDownLatch(1);
        AppWorkerThread.getInstance().execute(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CountDownLatch saved = new CountDownLatch(1);
        storage.saveQuotePages(new ArrayList<>(storage.getAllItems()), saved::countDown);
        storage.quotePages().add(WatchlistSyncHelper.createPage("LATER", new QuoteList()));
        busy.countDown();
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertTrue(names(storage).toString(), names(storage).contains("LATER"));
    }

    /** The pages of the main screen's watchlist. */
    private static QuotesPageTracker watchlist() {
        return ((QuotesSubscription2) NavigationHub.getReplayIntents().quotesSubscription()).pageTracker();
    }

    private static List<String> names(UserPersistentStorage storage) {
        return ((List<QuotePagePersistentItem>) storage.getAllItems()).stream().map(QuotePagePersistentItem::getName).collect(Collectors.toList());
    }

    private static void save(UserPersistentStorage storage, List<QuotePagePersistentItem> pages) throws InterruptedException {
        CountDownLatch saved = new CountDownLatch(1);
        storage.saveQuotePages(pages, saved::countDown);
        for (int i = 0; i < 50 && saved.getCount() > 0; i++) {
            idle(100);
        }
    }
}
