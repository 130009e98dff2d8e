/*
 * Shows at most one intro banner inside the given container, promoting conditional orders, OCA
 * orders, or both together. Each setter records whether its feature is enabled and re-runs
 * updateIntroVisibility. That method combines the flags with each intro's canBeShown to pick the
 * combined text, a single intro, or hiding the container. The close control hides the banner and
 * runs the chosen close action. Tapping the banner runs the chosen click action, first hiding it
 * and running the close action when dismissOnAction is true.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import atws.shared.persistent.OrderEntryIntro;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

public class ConditionalOrderIntroPanel {

    public final TextView titleView;
    public final Runnable ocaAction;
    public final Runnable conditionalAction;
    public final View containerView;
    public final TextView textView;
    public final View learnMoreView;
    public final Boolean dismissOnAction;

    public boolean ocaEnabled = false;
    public boolean conditionalOrdersEnabled = false;

    public ConditionalOrderIntroPanel(View containerView, Runnable ocaAction, Runnable conditionalAction, Boolean dismissOnAction) {
        this.containerView = containerView;
        titleView = containerView.findViewById(ViewIds.intro_title);
        textView = containerView.findViewById(ViewIds.intro_text);
        // The intro_close view serves as the close control: its click hides the panel and runs the
        // close action.
        learnMoreView = containerView.findViewById(ViewIds.intro_close);
        this.ocaAction = ocaAction;
        this.conditionalAction = conditionalAction;
        this.dismissOnAction = dismissOnAction;
    }

    /**
     * Closes both intros; used as the close action for the combined banner.
     */
    public static void closeIntros() {
        OrderEntryIntro.CONDITIONAL_ORDERS.close();
        OrderEntryIntro.OCA.close();
    }

    public final void hide() {
        containerView.setVisibility(View.GONE);
    }

    public final void onCloseClicked(Runnable runnable, View view) {
        hide();
        runnable.run();
    }

    public final void onActionClicked(Runnable closeAction, Runnable clickAction, View view) {
        // When dismissOnAction is false the banner stays visible and the intro stays open; only
        // the click action runs.
        if (dismissOnAction) {
            hide();
            closeAction.run();
        }
        clickAction.run();
    }

    public final void showIntro(int title, int text, Runnable closeAction, Runnable clickAction) {
        containerView.setVisibility(View.VISIBLE);
        titleView.setText(ResourceStrings.getString(title));
        textView.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getString(text)));
        // Listeners are replaced on each show so they carry the latest close and click actions.
        learnMoreView.setOnClickListener(view -> onCloseClicked(closeAction, view));

        containerView.setOnClickListener(view -> onActionClicked(closeAction, clickAction, view));
    }

    public final void updateIntroVisibility() {
        boolean coVisible = conditionalOrdersEnabled && OrderEntryIntro.CONDITIONAL_ORDERS.canBeShown();
        boolean ocaVisible = ocaEnabled && OrderEntryIntro.OCA.canBeShown();

        int title;
        int body;
        Runnable action;
        Runnable onClose;
        // Both visible: the combined texts, the conditional click action, and a close that
        // dismisses both intros.
        if (coVisible && ocaVisible) {
            title = StringIds.conditional_oca_intro_title;
            body = StringIds.conditional_oca_intro_text;
            action = conditionalAction;
            onClose = ConditionalOrderIntroPanel::closeIntros;
        } else if (coVisible) {
            title = OrderEntryIntro.CONDITIONAL_ORDERS.titleRes();
            body = OrderEntryIntro.CONDITIONAL_ORDERS.textRes();
            action = conditionalAction;
            onClose = OrderEntryIntro.CONDITIONAL_ORDERS::close;
        } else if (ocaVisible) {
            title = OrderEntryIntro.OCA.titleRes();
            body = OrderEntryIntro.OCA.textRes();
            action = ocaAction;
            onClose = OrderEntryIntro.OCA::close;
        } else {
            // Neither visible: the container is hidden directly, while showing below goes through
            // runOnUiThreadOrPlatform.
            hide();
            return;
        }
        BaseUIUtil.runOnUiThreadOrPlatform(() -> showIntro(title, body, onClose, action));
    }

    public void setConditionalOrdersEnabled(boolean conditionalOrdersEnabled) {
        this.conditionalOrdersEnabled = conditionalOrdersEnabled;
        updateIntroVisibility();
    }

    public void setOcaEnabled(boolean ocaEnabled) {
        this.ocaEnabled = ocaEnabled;
        updateIntroVisibility();
    }
}
