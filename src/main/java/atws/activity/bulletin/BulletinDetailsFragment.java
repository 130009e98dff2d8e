/*
 * Shows one bulletin from the session's bulletins handler in a vertical layout built in code: an
 * exchange line, the bulletin text and previous and next buttons. On resume, and whenever the
 * pager reports the page's visibility while resumed, follow() shows the handler's current bulletin
 * and registers this fragment as the handler's listener only while the page is on screen. On pause
 * the listener is cleared. Handler updates come in through updateFromBulletinHandler and are drawn
 * on the UI thread. The buttons only ask the handler to move.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.navigation.NavigationHub;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppHost;
import atws.shared.bulletin.BulletinsMessageHandler;

import bulletins.BulletinListener;
import bulletins.BulletinViewer;

import db.FileSinkImpl;

/**
 * The bulletin page of the notification center: the current bulletin of the session's bulletins
 * handler (its exchange and text), with buttons to the previous and the next one. It follows the
 * handler while it is on screen.
 */
public class BulletinDetailsFragment extends BaseFragment<BaseSubscription> implements BulletinViewer, BulletinListener {

    private TextView m_exchange;
    private TextView m_text;
    private Button m_previous;
    private Button m_next;
    private boolean m_onScreen;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The page needs no data subscription of its own, because all its content comes from the
        // bulletins handler.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels with the screen density, so a density of 2.0 gives 32 px; the
        // cast truncates fractions.
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        m_exchange = new TextView(inflater.getContext());
        m_text = new TextView(inflater.getContext());
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        m_previous = new Button(inflater.getContext());
        m_previous.setText(R.string.PREVIOUS);
        m_previous.setOnClickListener(v -> showAdjacent(BulletinsMessageHandler.Action.PREVIOUS));
        m_next = new Button(inflater.getContext());
        m_next.setText(R.string.NEXT);
        m_next.setOnClickListener(v -> showAdjacent(BulletinsMessageHandler.Action.NEXT));
        buttons.addView(m_previous);
        buttons.addView(m_next);
        layout.addView(m_exchange);
        layout.addView(m_text);
        layout.addView(buttons);
        return layout;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        follow();
    }

    @Override
    public void onPauseGuarded() {
        BulletinsMessageHandler handler = handler();
        if (handler != null) {
            // Detaching here stops handler updates from reaching a paused fragment.
            handler.setListener(null);
        }
        super.onPauseGuarded();
    }

    /** The pager tells whether the bulletin page is the one shown. */
    @Override
    public void onScreen(boolean onScreen) {
        // The flag is stored even when not resumed, so the follow() in onResumeGuarded picks it up
        // later.
        m_onScreen = onScreen;
        // follow() only runs while resumed; otherwise it would re-register the listener that
        // onPauseGuarded cleared.
        if (isResumed()) {
            follow();
        }
    }

    @Override
    public void updateFromBulletinHandler(FileSinkImpl current) {
        // The view can only be changed on the UI thread, so the bulletin is posted there.
        runOnUiThread(() -> show(current));
    }

    private void follow() {
        BulletinsMessageHandler handler = handler();
        if (handler != null) {
            // Off screen the listener is set to null, but the current bulletin is still drawn
            // below.
            handler.setListener(m_onScreen ? this : null);
            // With no bulletins, null is passed and both text views are cleared.
            show(handler.hasBulletins() ? handler.getCurrent() : null);
        }
    }

    private void showAdjacent(BulletinsMessageHandler.Action action) {
        BulletinsMessageHandler handler = handler();
        if (handler != null) {
            handler.showAdjacent(action);
        }
    }

    private void show(FileSinkImpl bulletin) {
        // Before onCreateViewGuarded has run the views are null, so an early update is dropped.
        if (m_text == null) {
            return;
        }
        BulletinsMessageHandler handler = handler();
        // The exchange line stays blank for bulletins that are not exchange-specific.
        m_exchange.setText(bulletin != null && bulletin.isExchangeSpecific() ? bulletin.exchange() : "");
        m_text.setText(bulletin != null ? bulletin.text() : "");
        // Without a handler, both navigation buttons are disabled.
        m_previous.setEnabled(handler != null && handler.hasPrevious());
        m_next.setEnabled(handler != null && handler.hasNext());
    }

    private static BulletinsMessageHandler handler() {
        AppHost host = NavigationHub.instance().appHost();
        // Returns null when there is no app host or no demo handler, and every caller then skips
        // its work.
        return host != null && host.getDemoHandler() != null ? host.getDemoHandler().getBulletinsHandler() : null;
    }
}
