/*
 * Builds a page configuration dialog from the item list supplied by a ConfigMenuHost and lays the
 * visible items out in a container whose width is chosen from four fixed steps. The constructor
 * calls initLayout, computes the width steps and inflates the subclass layout. It then calls
 * rebuildItems before setView, so initLayout runs before container is assigned. rebuildItems
 * fetches the host's items, appends report-problem, debug-key and feedback entries when their
 * conditions hold, and hands the list to populateItems. itemValues holds per-title visibility
 * flags received through onConfigItemsReceived. Cancelling the dialog asks the host to dismiss it.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import app.configmenu.PageConfigViewHolder;
import control.AllowedFeatures;
import app.resources2.ResourceStrings;
import text.StringUtils;
import utils.Logger2;
import utils.MacAddressProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PageConfigurationDialog extends ActivityAwareDialog implements ConfigMenuCallback {

    /**
     * Visibility flags keyed by item title. onConfigItemsReceived fills them and populateItems
     * reads them; a title with no entry is treated as visible.
     */
    public final Map<String, Boolean> itemValues = new HashMap<>();
    public final Activity activity;
    /**
     * populateItems picks the first step wider than the content, so a step placed out of order
     * could be skipped in favour of a later, narrower one.
     */
    public final int[] itemMinWidths = new int[4]; // Must be in the ascending order!

    public ViewGroup container;
    public final ConfigMenuHost configContext;

    public PageConfigurationDialog(Activity activity, final ConfigMenuHost configContext, int itemCount) {
        super(activity, itemCount);
        this.activity = activity;
        initLayout();

        // Each step is 56 dp wider than the one before. For example, a 300 px minimum at 2 px per
        // dp (112 px delta) gives steps 300, 412, 524 and 636.
        final int minContainerWidthDimen = ResourceStrings.getDimensionPixelSize(R.dimen.page_config_container_minimum_width);
        final int delta = BaseUIUtil.dpToPx(56);
        for (int i = 0; i < itemMinWidths.length; i++) {
            itemMinWidths[i] = minContainerWidthDimen + delta * i;
        }
        this.configContext = configContext;
        // Must be assigned before rebuildItems, which passes it to populateItems to locate the
        // items container.
        container = (ViewGroup) getLayoutInflater().inflate(getLayoutId(), null);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogIntf) {
                // Dismissal is routed through the host rather than handled by the dialog alone.
                getConfigContext(PageConfigurationDialog.this).dismissPageConfigurationDialog();
            }
        });
        rebuildItems();
        setView(container);
    }

    public static ConfigMenuHost getConfigContext(PageConfigurationDialog configurationDialog) {
        return configurationDialog.configContext;
    }

    public abstract void initLayout();

    /**
     * Appends one FEEDBACK entry unless the list already has an item of that type, so repeated
     * rebuilds on the same list do not duplicate it.
     */
    public static void addFeedbackItem(List<PageConfigContext> items) {
        for (PageConfigContext item : items) {
            if (PageConfigContext.PageConfigType.FEEDBACK == item.getType()) {
                return;
            }
        }
        items.add(new PageConfigContext(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
    }

    /**
     * Deduplicates by comparing titles with the localized report-problem string. The added action
     * sends a USER log report through Uploader for this activity.
     */
    public static void addReportProblemItem(final Activity activity, List<PageConfigContext> items) {
        for (PageConfigContext item : items) {
            if (Logger2.equalsSafe(item.getTitle(), ResourceStrings.getString(R.string.REPORT_PROBLEM))) {
                return;
            }
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                Uploader.sendReport(activity, true, Uploader.LogType.USER);
            }
        };

        items.add(new PageConfigContext(
                ResourceStrings.getString(R.string.REPORT_PROBLEM),
                PageConfigContext.PageConfigType.ACTION,
                action,
                null, "UploadDiagnostics"));
    }

    public abstract int getContainerId();

    public abstract int getLayoutId();

    @Override
    public void onConfigMenuDismissed() {
        // Rebuilds so that changes the host made to its item list while the menu was open are
        // shown.
        rebuildItems();
    }

    /**
     * Elements are cast to Pair<String, Boolean> without a check. A pair with an empty title is
     * logged and skipped, and a repeated title overwrites the earlier flag. The dialog is rebuilt
     * once after all pairs are stored.
     */
    @Override
    public void onConfigItemsReceived(List values) {
        for (Pair<String, Boolean> value : (List<Pair<String, Boolean>>) values) {
            String label = value.first;
            boolean enabled = value.second;
            if (StringUtils.isNotEmpty(label)) {
                itemValues.put(label, enabled);
            } else {
                Logger2.logError("PageConfigurationDialog: property 'title' is mandatory .");
            }
        }
        rebuildItems();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Exceptions thrown while dispatching are logged and the event is reported as not handled
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            Logger2.logException("error in PageConfigurationDialog.dispatchTouchEvent() Showing=" + isShowing() + ex + "; ev=" + ev, ex);
        }
        return false;
    }

    /**
     * Clears the items container and refills it. On a null or empty list it returns early, leaving
     * the container empty and its width unchanged.
     */
    public final void populateItems(ViewGroup container, List<PageConfigContext> items) {
        ViewGroup itemsContainer = (ViewGroup) container.findViewById(getContainerId());
        itemsContainer.removeAllViews();
        if (Logger2.isEmpty(items)) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        // Each row is measured with an unbounded height and a width of at most 280 dp, and only
        // its measured width is used in the sizing below.
        final int viewHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int strokeWidth = ResourceStrings.getDimensionPixelSize(R.dimen.page_config_dialog_background_stroke_width);
        final int specifiedWidth = View.MeasureSpec.makeMeasureSpec(BaseUIUtil.dpToPx(280), View.MeasureSpec.AT_MOST);
        int maxContentWidth = 0;
        int maxTextWidth = 0;
        boolean useMaxContentWidth = true;
        for (PageConfigContext item : items) {
            String label = item.getTitle() == null ? null : item.getTitle().toString();
            // An item with no title, or with a title absent from itemValues, is shown.
            boolean visible = true;
            if (StringUtils.isNotEmpty(label)) {
                Boolean val = itemValues.get(label);
                visible = val == null ? true : val;
            }
            if (visible) {
                PageConfigViewHolder vh = new PageConfigViewHolder(item, inflater, itemsContainer, configContext, activity);
                View iconView = vh.getRootView();
                TextView title = (TextView) iconView.findViewById(R.id.item_title);
                if (title != null) {
                    iconView.measure(specifiedWidth, viewHeightMeasureSpec);
                    final int tw = (int) title.getPaint().measureText(label);
                    final int rightPadding = iconView.getPaddingEnd() + iconView.getPaddingStart();
                    final int cw = iconView.getMeasuredWidth() - rightPadding;
                    maxTextWidth = Math.max(cw, maxTextWidth);
                    // maxContentWidth keeps the largest sum of a row's measured width and its
                    // title text width. useMaxContentWidth is reset only by the row that sets that
                    // maximum, and is true when that row's width minus its start and end padding
                    // is zero or less.
                    if (iconView.getMeasuredWidth() + tw > maxContentWidth) {
                        maxContentWidth = iconView.getMeasuredWidth() + tw;
                        useMaxContentWidth = cw <= 0;
                    }
                }
                if (PageConfigContext.PageConfigType.SEPARATOR == item.getType()) {
                    // Separators span the full width at 1 dp high, inset horizontally by the
                    // background stroke width, with optional top and bottom margins.
                    final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.dpToPx(1));
                    params.setMargins(strokeWidth, item.hasTopMargin() ? ResourceStrings.getDimensionPixelSize(R.dimen.nav_s) : 0, strokeWidth, item.hasBottomMargin() ? ResourceStrings.getDimensionPixelSize(R.dimen.nav_s) : 0);
                    itemsContainer.addView(iconView, params);
                } else {
                    itemsContainer.addView(iconView);
                }
            }
        }
        // The largest padded content width is added only when the widest row had no content width
        // left after padding. For example, with rows 200 + 80 and 150 + 120, the first row sets
        // maxContentWidth to 280 and has positive content width, so 280 is kept.
        maxContentWidth += (useMaxContentWidth ? maxTextWidth : 0);

        // Find the minimum allowed container width which is greater than maxContentWidth
        int minWidth = 0;
        for (int i = 0; i < itemMinWidths.length; i++) {
            minWidth = itemMinWidths[i];
            if (minWidth > maxContentWidth) {
                break;
            }
        }
        ViewGroup.LayoutParams lp = itemsContainer.getLayoutParams();
        lp.width = minWidth;
        itemsContainer.setLayoutParams(lp);
    }

    /**
     * Extra entries are added in place to the list returned by the host. The title and type checks
     * in the helpers keep them from piling up if the host returns the same list each time.
     */
    public final void rebuildItems() {
        List<PageConfigContext> items = configContext.configItemsList();
        if (AppConfig.PinSettings.isEnabled()) {
            addReportProblemItem(activity, items);
        }
        // The debug-key entry is added only in impact builds, when the MAC provider reports
        // secure, PIN settings are enabled, and no item already has that title.
        if (AllowedFeatures.isImpactBuild() && MacAddressProvider.getInstance().isSecure() && AppConfig.PinSettings.isEnabled()
                && !hasItemWithTitle(items, ResourceStrings.getString(R.string.INVOKE_DEBUG_KEY))) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    invokeDebugHotKey();
                }
            };
            items.add(new PageConfigContext(ResourceStrings.getString(R.string.INVOKE_DEBUG_KEY), PageConfigContext.PageConfigType.ACTION,
                    action, null, "InvokeDebugHotKey"));
        }
        // The feedback entry is added only outside impact builds, for an activity that is an
        // ActivityUiHost allowing feedback.
        if (!AllowedFeatures.isImpactBuild() && activity instanceof ActivityUiHost && ((ActivityUiHost) activity).allowFeedback()) {
            addFeedbackItem(items);
        }
        populateItems(container, items);
    }

    private static boolean hasItemWithTitle(List<PageConfigContext> items, String title) {
        for (PageConfigContext item : items) {
            if (Logger2.equalsSafe(item.getTitle(), title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once while dialogs are globally suppressed. A failure to show the debug dialog
     * sets that shared flag, so later calls from any screen also skip it.
     */
    public final void invokeDebugHotKey() {
        if (BaseUIUtil.dialogsSuppressed) {
            return;
        }

        try {
            DebugHotKeyManager.show(activity);
        } catch (Exception e) {
            BaseUIUtil.dialogsSuppressed = true;
            Logger2.logException("PrivateHotKeyManager access error: " + e, e);
        }
    }


}
