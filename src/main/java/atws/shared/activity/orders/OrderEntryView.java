/*
 * Callbacks the order entry screen offers its helpers, covering warnings, decision-maker choice,
 * cancellation and messages; by default showMessage just calls setMessageState.
 */
package atws.shared.activity.orders;

import java.util.Map;

public interface OrderEntryView {
    void showWarnings(Map warnings, Long orderId, Long permanentId, String ocaGroupId, String proposalUuid);
    void onDecisionMakerSelected();
    void onOrderCancelled();
    default void showMessage(String msg) {
        setMessageState(msg);
    }

    void setMessageState(String msg);
}
