package atws.shared.ui;

import android.app.Activity;

import app.resources2.ResourceStrings;
import atws.shared.util.BaseUIUtil;
import contracts.OrderRequest;
import control.ConnectionController;
import ui.dialog.SelectionDialog;
import resources.StringIds;

/**
 * Order dialog built from an order request; the selected button is sent back with the request's account.
 */
public abstract class AbstractOrderDialog extends SelectionDialog {

    /**
     * The request supplies the selection ids, fallback ids, HTML message and buttons.
     * initiallyShown is passed through to SelectionDialog unchanged.
     */
    public AbstractOrderDialog(final Activity activity, final int mode, final OrderRequest request, boolean initiallyShown) {
        super(activity, mode, request.getIds(), request.getFallbackIds(), initiallyShown);
        setMessage(BaseUIUtil.htmlToSpanned(request.getMessage()));
        setTitle(ResourceStrings.getString(StringIds.order_dialog_title));
        addButtons(request.getButtons(), null, null, new SelectionListener() {
            @Override
            public void onSelected(String buttonId) {
                // onAccepted runs before the order is sent, for whichever button is selected.
                onAccepted(activity);
                submitOrder(request, buttonId);
            }
        });
    }

    /**
     * To be implemented by extenders to define actions after order acceptance.
     *
     * @param activity Activity
     */
    public abstract void onAccepted(Activity activity);

    /**
     * The method submits order.
     *
     * @param request  order request
     * @param buttonId id of button pressed
     */
    public void submitOrder(final OrderRequest request, String buttonId) {
        // Only the request's account id and the pressed button id are sent. No response listener
        // is registered.
        ConnectionController.getInstance().sendMessage(new OrderRequest(request.getAccountId(), buttonId), null);
    }
}
