package app.push2;

import amc.table.ListState;

import atws.shared.ui.table.ObjectFilter;
import atws.shared.ui.table.TableDataModel;

import com.ibpush.service.PushMessage;

import app.resources2.ResourceStrings;

import resources.StringIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushTableModel extends TableDataModel {
    public static final String TITLE = ResourceStrings.getString(StringIds.push_empty_message, "${companyName}");
    /**
     * Newest date first. For example, rows dated 10:00 and 09:00 sort as 10:00, then 09:00. The
     * same row compared with itself short-circuits to 0.
     */
    public static final Comparator NEWEST_FIRST = new Comparator<PushTableRow>() {
        @Override
        public int compare(PushTableRow pushTableRow, PushTableRow pushTableRow2) {
            if (pushTableRow == pushTableRow2) {
                return 0;
            }
            return pushTableRow2.getMessage().getDate().compareTo(pushTableRow.getMessage().getDate());
        }
    };
    /**
     * Set through setPendingSelect. selectPendingMessage consumes it once, but only when no row is
     * expanded.
     */
    public boolean pendingInitialSelect;
    public final PushMessageHandler.SubscriptionListener subscriptionListener = new PushMessageHandler.SubscriptionListener() {
        @Override
        public void onMessage(final PushMessage pushMessage) {
            // The row is added in the model's posted runnable and the list is re-sorted, so a new
            // message lands at its date position instead of at the end.
            PushTableModel.this.postRunnable2(new Runnable() {
                @Override
                public void run() {
                    PushTableRow pushTableRow = new PushTableRow(pushMessage);
                    PushTableModel.this.getItems().add(pushTableRow);
                    Collections.sort(PushTableModel.this.getItems(), NEWEST_FIRST);
                    PushTableModel.this.fireReloaded();
                }
            });
        }

        @Override
        public void onCleared() {
            // Rebuilds rows from the handler's current messages.
            PushTableModel.this.reloadMessages();
        }
    };

    public PushTableModel() {
        super(null);
        setState(ListState.EMPTY, TITLE);
    }

    @Override
    public String getModelName() {
        return "TwsPushTableModel";
    }

    @Override
    public void onHide() {
        super.onHide();
        // The handler ignores duplicate registrations, so repeated onHide calls register this
        // listener once. onDispose removes it.
        PushMessageHandler.getInstance().addListener(this.subscriptionListener);
        reloadMessages();
    }

    @Override
    public void onDispose() {
        super.onDispose();
        PushMessageHandler.getInstance().removeListener(this.subscriptionListener);
    }

    public void setPendingSelect(boolean z) {
        this.pendingInitialSelect = z;
    }

    // Re-selects the expanded row, or the latest unread message when a select is pending.
    public void selectPendingMessage() {
        PushMessage pushMessage;
        // The adapter may be null. A pending select is still consumed then, even though nothing
        // gets selected.
        PushTableAdapter pushTableAdapter = (PushTableAdapter) getListener();
        PushTableRow pushTableRow = null;
        if (pushTableAdapter != null) {
            pushTableRow = (PushTableRow) pushTableAdapter.getExpandedRow();
        }
        if (pushTableRow != null) {
            pushMessage = pushTableRow.getMessage();
        } else if (this.pendingInitialSelect) {
            pushMessage = PushMessageHandler.getInstance().getLatestUnread();
            this.pendingInitialSelect = false;
        } else {
            pushMessage = null;
        }
        if (pushMessage != null && pushTableAdapter != null) {
            final PushMessage pushMessage2 = pushMessage;
            int findPosition = pushTableAdapter.findPosition(new ObjectFilter() {
                public boolean matches(PushTableRow pushTableRow) {
                    return pushTableRow.getMessage().equals(pushMessage2);
                }

                @Override
                public boolean accept(Object obj) {
                    return matches((PushTableRow) obj);
                }
            });
            // A negative position means no row holds the message, and the selection is left as it
            // was.
            if (findPosition >= 0) {
                pushTableAdapter.clearSelection();
                pushTableAdapter.showRow(findPosition);
            }
        }
    }

    public final void reloadMessages() {
        postRunnable2(new Runnable() {
            @Override
            public void run() {
                ArrayList arrayList = new ArrayList();
                // Rows come from a snapshot, so handler changes made during this pass do not
                // affect it.
                for (PushMessage pushMessage : (List<PushMessage>) PushMessageHandler.getInstance().copyMessages()) {
                    arrayList.add(new PushTableRow(pushMessage));
                }
                PushTableModel.this.hasMultipleValues();
                PushTableModel.this.getItems().addAll(arrayList);
                Collections.sort(PushTableModel.this.getItems(), NEWEST_FIRST);
                PushTableModel.this.fireReloaded();
                // This runs after fireReloaded so adapter positions match the newly sorted items.
                PushTableModel.this.selectPendingMessage();
            }
        });
    }
}
