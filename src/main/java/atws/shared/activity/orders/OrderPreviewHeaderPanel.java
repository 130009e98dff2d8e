/*
 * Runs an expandable order-preview section. Expanding it starts a loading indicator, locks the
 * section and asks the host for a preview. Collapsing it unlocks the section, stops loading,
 * refreshes the host summary and clears the preview. Results come back through setPreviewData,
 * which binds them to an OrderPreviewPanel only while the section is expanded, or when clearing
 * with null; otherwise it only refreshes the summary. The loading dots are driven by a 200 ms
 * AlphaAnimation that leaves alpha unchanged and acts as a timer: its end listener calls
 * animateDots again while expanded. A non-null dotsAnimation marks a load in progress.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import atws.shared.ui.ExpandableCountSection;
import atws.shared.util.CompletionCallback;
import control.ConnectionController;
import app.resources2.ResourceStrings;
import orders.OrderRulesResponse;
import app.flags.OrderPreviewModel;
import resources.ColorRes;
import resources.StringIds;
import resources.ViewIds;
import utils.Logger2;

public class OrderPreviewHeaderPanel extends ExpandableCountSection implements CompletionCallback {
    public final OrderEntryView2 host;
    public final OrderPreviewPanel previewPanel;
    public final TextView loadingLabel;
    public final TextView dotsText;
    public final View progressRow;
    public final View subPanel;
    public int dotCount;
    public AlphaAnimation dotsAnimation;
    public final TextView titleText;
    public final View headerView;
    public int highlightColor;
    public final View accentView;
    public boolean previewAvailable = false;

    /**
     * The views are looked up under the section's root view, except accentView, which comes from
     * the host and may be absent.
     */
    public OrderPreviewHeaderPanel(OrderEntryView2 host) {
        super(host.findViewById(ViewIds.previewHeaderContainer), ViewIds.previewHeader, ViewIds.contentContainer, ResourceStrings.getString(StringIds.orderPreviewTitle), false);
        this.host = host;
        View rootView = getRootView();
        previewPanel = new OrderPreviewPanel(rootView, host.getRecord(), host);
        loadingLabel = (TextView)rootView.findViewById(ViewIds.previewLoadingLabel);
        dotsText = (TextView)rootView.findViewById(ViewIds.previewLoadingDots);
        progressRow = rootView.findViewById(ViewIds.previewProgressRow);
        subPanel = rootView.findViewById(ViewIds.previewSubPanel);
        subPanel.setVisibility(View.GONE);
        // resetPreview runs before titleText and headerView are assigned. This works because a
        // null preview makes setPreviewData skip every step that touches them, and stopLoading
        // returns early while dotsAnimation is still null.
        resetPreview();
        titleText = (TextView)rootView.findViewById(ViewIds.previewTitle);
        headerView = rootView.findViewById(ViewIds.previewHeaderRow);
        accentView = host.findViewById(ViewIds.previewAccent);
        // Stays hidden until setExpandedAnimated(true) makes the root visible.
        getRootView().setVisibility(View.GONE);
    }

    /**
     * A null preview is always bound, which clears the panel. A non-null preview is bound only
     * while expanded; otherwise it is dropped and just the host summary is refreshed.
     * previewAvailable is updated in both cases.
     */
    public void setPreviewData(OrderPreviewModel.OrderPreviewInfo preview, CellHolder allowedFields, OrderRulesResponse response) {
        setLocked(false);
        stopLoading();
        previewAvailable = preview != null && preview.isAvailable();
        if (preview == null || getExpanded()) {
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.logDebug("OrderPreviewExpandHeader received response " + preview, true);
            }
            // A failed preview, or one carrying errors, collapses the section. That re-enters this
            // method with null through resetPreview, and this call then goes on to bind the failed
            // preview.
            if (preview != null && (!preview.isSuccess() || !preview.getErrors().isEmpty())) {
                setExpandedAnimated(false);
            }
            if (preview != null) {
                host.checkButtons();
            }
            boolean hasCost = preview != null && preview.getCost() != null;
            previewPanel.bind(preview, allowedFields, response);
            if (hasCost || OrderPreviewModel.OrderPreviewInfo.hasDetails(preview)) {
                // Posting makes refreshCosts run on a later pass of the UI message queue, after
                // the bind above has updated the panel views.
                getRootView().post(new Runnable() {
                    @Override
                    public void run() {
                        host.refreshCosts();
                    }
                });
            }
        } else {
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.logDebug(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", new Object[]{preview}), true);
            }
            host.refreshSummary();
        }
    }

    @Override
    public void onCompleted() {
        stopLoading();
        previewPanel.clear();
    }

    @Override
    public void setExpandedAnimated(boolean expanded) {
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.logDebug(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", new Object[]{expanded ? "expanding" : "collapsing"}), true);
        }
        super.setExpandedAnimated(expanded);
        if (expanded) {
            startLoading();
            setLocked(true);
            // The section stays locked from here until a result arrives in setPreviewData or
            // stopLoading runs.
            host.requestOrderPreview();
        } else {
            setLocked(false);
            stopLoading();
            host.refreshSummary();
            resetPreview();
            subPanel.setVisibility(View.GONE);
        }
        if (accentView != null) {
            accentView.setBackgroundColor(expanded ? highlightColor : ResourceStrings.getColor(ColorRes.collapsedAccent));
        }
        getRootView().setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Cycles dotCount through 1, 2, 3 and back to 1, so the first call after a reset shows "." and
     * a call at 3 wraps to a single dot. Restarting the animation on loadingLabel schedules the
     * next step through animationListener.
     */
    public final void animateDots() {
        dotCount++;
        if (dotCount > 3) {
            dotCount = 1;
        }
        String dots = "";
        for (int i = 0; i < dotCount; i++) {
            dots += ".";
        }
        dotsText.setText(dots);
        loadingLabel.startAnimation(dotsAnimation);
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        headerView.setBackgroundColor(highlightColor);
    }

    public void setTitleColor(int titleColor) {
        titleText.setTextColor(titleColor);
    }

    /**
     * Each 200 ms cycle ends here. While still expanded it advances the dots, so they keep
     * stepping; once collapsed it shuts the loader down.
     */
    public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (getExpanded()) {
                animateDots();
            } else {
                stopLoading();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public final void resetPreview() {
        setPreviewData(null, null, null);
    }

    public OrderPreviewPanel getPreviewPanel() {
        return previewPanel;
    }

    public boolean isPreviewAvailable() {
        return previewAvailable;
    }

    public final void startLoading() {
        if (progressRow.getVisibility() != View.VISIBLE) {
            // Height is copied after layout, when headerView has a measured height, so the
            // progress row covers the header exactly. This is only done when the row is not
            // already showing.
            headerView.post(new Runnable() {
                @Override
                public void run() {
                    progressRow.getLayoutParams().height = headerView.getHeight();
                }
            });
        }
        progressRow.setVisibility(View.VISIBLE);
        // Alpha goes from 1 to 1, so the animation changes nothing on screen and only times the
        // next dot step.
        dotsAnimation = new AlphaAnimation(1.0f, 1.0f);
        dotsAnimation.setDuration(200);
        dotsAnimation.setAnimationListener(animationListener);
        animateDots();
    }

    public final void stopLoading() {
        // A null animation means nothing is loading, so repeated calls, such as the one from the
        // constructor, do nothing.
        if (dotsAnimation == null) {
            return;
        }
        // The listener is detached before cancel so that the cancellation's end callback cannot
        // start another dot cycle.
        dotsAnimation.setAnimationListener(null);
        progressRow.setVisibility(View.GONE);
        dotsAnimation.cancel();
        loadingLabel.clearAnimation();
        dotsAnimation = null;
        setLocked(false);
    }
}
