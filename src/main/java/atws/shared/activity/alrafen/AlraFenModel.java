/*
 * Connects an AlraFenLogic instance, which it builds with itself as both callback arguments, to
 * the AlraFenHost screen. Logic callbacks become host calls, such as releasing the row helper's
 * state, filling the cancel dialog or showing a message. A Canceled failure schedules a timed
 * resubscribe on a java.util.Timer, and that task posts the host's subscribe back through
 * BaseTwsPlatform.post. The pending flag and the timer field keep at most one retry scheduled
 * until cancelResubscribe clears both.
 */
package atws.shared.activity.alrafen;

import android.content.Context;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.table.TableDataModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import screens.BookTraderListener;
import app.alrafen.OrderScreenHost;

import combo.model.ComboModel;
import combo.model.ComboView;

import utils.Logger;
import utils.StringList;

import allocation.AllocationStateStore;

/**
 * Table model that connects AlraFenLogic to the hosting screen and retries the subscription
 * after a Canceled failure.
 */
public class AlraFenModel extends TableDataModel implements ComboView {

    private final AlraFenHost m_host;
    private final AlraFenLogic m_logic;

    /**
     * Null until the first Canceled failure. Once set, later retries use the longer delay, and
     * only cancelResubscribe sets it back to null.
     */
    protected Timer m_resubscribeTimer;

    /**
     * True while a retry task is scheduled and its reset has not yet run, so further Canceled
     * failures in that window are ignored.
     */
    private final AtomicBoolean m_resubscribePending = new AtomicBoolean();

    private final Logger log = new Logger("AlraFenTableModel");

    private static final Runnable NO_OP = () -> {};

    public AlraFenModel(AlraFenHost host, String conid) {
        super(null);
        m_host = host;
        m_logic = new AlraFenLogic(conid, this, this);
    }

    @Override
    public void fireIndicesChanged(int[] indices) {
        BookTraderListener listener = (BookTraderListener) getListener();
        if (listener != null) {
            listener.onIndicesChanged(indices);
        }
    }

    @Override
    public String getModelName() {
        return "AlraFenTableModel";
    }

    @Override
    public void onHide() {
        // The row helper is shown before the logic starts; if rules are already loaded, the state
        // is released right away instead of waiting for a callback.
        m_host.getRowHelper().show();
        m_logic.start();
        // show content if already loaded
        if (m_logic.getOrderRules() != null) {
            refreshView();
        }
    }

    @Override
    public void onDispose() {
        super.onDispose();
        m_logic.dispose();
    }

    @Override
    public Context getContext() {
        OrderScreenHost ui = m_host.getActivityView();
        return ui != null ? ui.getActivity() : null;
    }

    @Override
    public void showFailure(AlraFenLogic.FailReason r) {
        // Only Canceled failures are handled, and any other reason is dropped. The state is
        // released first, and the retry is scheduled in a later posted run.
        if (r == AlraFenLogic.FailReason.Canceled) {
            m_host.getActivityBase().releaseState(m_host.getRowHelper());
            BaseTwsPlatform.post(this::scheduleResubscribe);
        }
    }

    @Override
    public void refresh() {
        refreshView();
    }

    @Override
    public void updateRow(String title, StringList orders) {
        m_host.getCancelAction().updateOrders(title, orders);
    }

    public void cancelResubscribe() {
        // Clearing the flag lets the next Canceled failure schedule again, and nulling the timer
        // makes that retry count as a first one, with the 500 ms delay.
        m_resubscribePending.set(false);
        if (m_resubscribeTimer != null) {
            m_resubscribeTimer.cancel();
            m_resubscribeTimer = null;
        }
    }

    private void scheduleResubscribe() {
        Timer t = m_resubscribeTimer;
        String text = "Cancelled request %s";
        log.log(String.format(text, t == null ? "first time" : "repeatable"), true);
        // the first retry runs sooner than the repeated ones
        long timeout = t == null ? 500 : 3000;
        t = t != null ? t : new Timer();
        // getAndSet checks and claims the flag in one step, so two Canceled errors arriving
        // together schedule only one task.
        if (!m_resubscribePending.getAndSet(true)) {
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    postResubscribe();
                    // The flag is reset through a post, after the resubscribe itself has been
                    // posted, rather than directly on the timer thread.
                    BaseTwsPlatform.post(() -> m_resubscribePending.set(false));
                    log.log("Resubscribed after Cancelled request error.", true);
                }
            }, timeout);
        } else {
            log.log("Ignored next Cancelled error since already running.", true);
        }
        // The timer is stored even when no task was scheduled, so the next retry uses the repeat
        // delay.
        m_resubscribeTimer = t;
    }

    private void refreshView() {
        m_host.getActivityBase().releaseState(m_host.getRowHelper());
    }

    @Override
    public void removeSymbol(String symbol) {
        OrderScreenHost ui = m_host.getActivityView();
        // With no screen attached, the empty action is always used; otherwise the screen decides
        // whether the message closes it.
        boolean close = ui == null || ui.closeScreenWhenError();
        Runnable action = close ? m_host.getEmptyAction() : NO_OP;
        m_host.getActionHelper().showMessage(symbol, action);
    }

    private void resubscribe() {
        m_host.getActivityBase().subscribe();
    }

    @Override
    public void recenterTable(final int selectIdx) {
        postRunnable2(new Runnable() {
            @Override
            public void run() {
                OrderScreenHost ui = m_host.getActivityView();
                if (ui != null) {
                    ui.recenterTable(selectIdx);
                }
            }
        });
    }

    @Override
    public void clearSelection() {
        m_host.setUpdateTime(0);
    }

    public AlraFenLogic getLogic() {
        return m_logic;
    }

    private void postResubscribe() {
        BaseTwsPlatform.post(this::resubscribe);
    }

    public void refreshLogic() {
        m_host.getRowHelper().show();
        m_logic.refreshOrderRules();
        if (m_logic.getOrderRules() != null) {
            refreshView();
        }
    }

    @Override
    public ComboModel createComboModel(AllocationStateStore store) {
        return new ComboModel(store);
    }
}
