/*
 * Builds and drives the chart's top toolbar: a TabLayout of period or bar-size keys, a help button
 * with a one-time tooltip, an optional title, a settings button and a pair of chart-mode toggle
 * buttons. The constructor finds every view inside the chart container and wires its clicks to
 * ChartToolbarCallbacks. updateTabs later posts a UI-thread pass that rebuilds or reselects tabs,
 * refreshes help and toggle visibility, and records chartModeHidden. updateHelpVisibility and
 * updateTitle read that field, so help visibility reflects the last non-loading updateTabs call.
 * isModeAvailable combines mode, fullscreen, settingsEnabled and record checks, and gates both the
 * help button and its tooltip.
 */
package atws.shared.chart;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.study.ChartType;

import atws.activity.contractdetails.TradingPermissionUtils;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import control.ConnectionController;
import control.Record;

import resources.ViewIds;

import text.StringUtils;

import java.util.List;

import utils.Logger2;

public class ChartToolbar {

    /**
     * Parent used as the tooltip anchor container and as the source of the Context for building
     * the tooltip.
     */
    public final ViewGroup container;
    public final View contentView;
    public final TabLayout tabLayout;
    public final TextView titleView;
    public final ChartView.Mode mode;
    public final boolean fullscreen;
    public final View helpButton;
    public final Record record;
    /**
     * Kept as a field so updateTabs can detach it during programmatic tab changes and attach the
     * same instance again afterwards.
     */
    public final TabLayout.OnTabSelectedListener tabListener;
    public final boolean settingsEnabled;
    public ImageView modeButtonFirst, modeButtonSecond;
    public boolean chartModeHidden;
    /**
     * True means the help tooltip will not be shown; updateTabs sets it after showing the tooltip
     * once, so each toolbar instance shows it at most once.
     */
    public boolean tooltipPending;

    public ChartToolbar(
            ViewGroup container,
            View chartContainer,
            final ChartToolbarCallbacks callbacks,
            ChartView.Mode mode,
            final Runnable helpButtonClickable,
            Record record,
            boolean fullscreen) {

        this.container = container;
        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag is its key string, set when updateTabs builds the tab, so the
                // callback receives that key.
                callbacks.onToolbarAction(tab.getTag().toString());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        };
        this.contentView = chartContainer.findViewById(ViewIds.chartToolbarContent);

        tabLayout = (TabLayout) chartContainer.findViewById(ViewIds.chartToolbarTabs);
        tabLayout.setOnTabSelectedListener(tabListener);

        this.mode = mode;
        this.fullscreen = fullscreen;
        this.record = record;

        // The whole toolbar content is hidden in exitStrategy mode; the remaining wiring still
        // runs.
        BaseUIUtil.setVisibleOrGone(contentView, mode != ChartView.Mode.exitStrategy);

        final View settingsButton = chartContainer.findViewById(ViewIds.chartToolbarSettings);
        if (settingsButton != null) {
            // Settings open only in fullscreen or when the mode allows them without fullscreen;
            // otherwise the button is removed from layout.
            if (fullscreen || mode.alowChartSettingsWithoutFullscreen()) {
                settingsButton.setOnClickListener(view -> openSettings(callbacks, view));
            } else {
                BaseUIUtil.setVisibleOrGone(settingsButton, false);
            }
        }

        // The toggle buttons are looked up only for modes that show them; in other modes both
        // fields stay null, which is why updateTabs checks them before use.
        if (mode.showChartModeToggle()) {
            final ChartToolbar thisToolbar = this;

            modeButtonFirst = chartContainer.findViewById(ViewIds.chartModeFirst);
            modeButtonFirst.setOnClickListener(view -> thisToolbar.onFirstModeClick(callbacks, view));

            modeButtonSecond = chartContainer.findViewById(ViewIds.chartModeSecond);
            modeButtonSecond.setOnClickListener(view -> thisToolbar.onSecondModeClick(callbacks, view));
        }

        // Read once here; isModeAvailable depends on it, so it must be assigned before
        // updateHelpVisibility runs just below.
        settingsEnabled = ConnectionController.getInstance().getSubscriptionManager().getRouteId();
        helpButton = chartContainer.findViewById(ViewIds.chartToolbarHelp);

        if (helpButton != null) {
            helpButton.setOnClickListener(view -> runClick(helpButtonClickable, view));
            // chartModeHidden is still false at this point, so the initial visibility depends only
            // on isModeAvailable.
            updateHelpVisibility(record);
        }
        // While the counter is below 3 the tooltip stays suppressed for this toolbar's lifetime;
        // from 3 upward it can appear once.
        tooltipPending = AppSettings.instance.getContractDetailsShownCounter() < 3;
        titleView = chartContainer.findViewById(ViewIds.chartToolbarTitle);
        final boolean titleVisible = mode.showToolbarTitle();
        BaseUIUtil.setVisibleOrGone(titleView, titleVisible);
        if (titleVisible) {
            updateTitle(record);
        }
    }

    private static void runClick(Runnable helpButtonClickable, View v) {
        helpButtonClickable.run();
    }

    public void updateTabs(final String current, final boolean isLoading, final List<String> keys,
                    final boolean isBarSize, final String selected, final ChartType chartType) {
        // Posted to the tab strip's message queue, so all view changes run on the UI thread after
        // the current frame work, using the captured final arguments.
        tabLayout.post(new Runnable() {
            public void run() {

                boolean helpButtonAdded = false;
                if (helpButton != null) {
                    // The help button is shown only when current is null or empty by
                    // StringUtils.isNull and the chart-trader mode is available for the record.
                    boolean helpButtonVisible = StringUtils.isNull(current) && isModeAvailable(record);
                    // While loading, only clickability changes; visibility and chartModeHidden
                    // keep their previous values and helpButtonAdded stays false.
                    if (isLoading) {
                        helpButton.setClickable(false);
                    } else {
                        chartModeHidden = !helpButtonVisible;
                        helpButton.setClickable(true);

                        int visibility0 = helpButton.getVisibility();
                        BaseUIUtil.setVisibleOrGone(helpButton, helpButtonVisible);
                        int visibility1 = helpButton.getVisibility();
                        // True only when this call turned the button visible, e.g. GONE before and
                        // VISIBLE after; if it was already visible the result is false.
                        helpButtonAdded = helpButtonVisible && (visibility0 != visibility1);
                    }

                    // This check runs even during loading, so the tooltip may appear while tabs
                    // are still loading.
                    if (helpButtonVisible && !tooltipPending) {
                        Tooltip chartInfoTooltip = TooltipFactory.getInstance().createTooltip(container.getContext(),
                                TooltipType.CHART_TRADER, Gravity.TOP | Gravity.END);

                        Tooltip.show(container, chartInfoTooltip, helpButton, 1500L);
                        tooltipPending = true;
                    }
                }

                // optimization: instead of removing all the tabs and adding them again - check if the tabs
                // have changed at all and if they have not - leave them in place, only fix the selected item
                boolean tabsChanged = true;
                // Tabs count as unchanged only when counts match and every tag equals its key at
                // the same index, e.g. keys [1D, 1W] against tabs [1D, 1M] counts as changed.
                if (keys.size() == tabLayout.getTabCount()) {
                    // same tab count - compare the tab keys
                    tabsChanged = false;
                    for (int i = keys.size() - 1; i >= 0; i--) {
                        if (!keys.get(i).equals(tabLayout.getTabAt(i).getTag())) {
                            tabsChanged = true;
                            break;
                        }
                    }
                }

                if (!tabsChanged) {
                    int position = tabLayout.getSelectedTabPosition();
                    // A negative position means no tab is selected, which also forces the
                    // reselection path.
                    if (position < 0 || !selected.equals(tabLayout.getTabAt(position).getTag())) {
                        // Detached so the programmatic select() below does not reach
                        // onToolbarAction as if the user had picked the tab.
                        tabLayout.setOnTabSelectedListener(null);
                        // selected tab changed, adjust only the tab selection, do NOT change the tabs!
                        for (int i = tabLayout.getTabCount() - 1; i >= 0; i--) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab.getTag().equals(selected)) {
                                tab.select();
                                break;
                            }
                        }
                        // If selected is not among the tags, the previous selection, or none,
                        // remains; the log records which outcome happened.
                        if (tabLayout.getSelectedTabPosition() < 0) {
                            Logger2.error("Tabs are not changed, but nothing is selected in Chart's Toolbar (key to select = " + selected
                                    + ", key set to select from = " + TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")");
                        } else {
                            Logger2.log("Tabs are not changed and there is a selected item in Chart's Toolbar (key to select = " + selected
                                    + ", key set to select from = " + TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")", true);
                        }
                        tabLayout.setOnTabSelectedListener(tabListener);
                    } else {
                        // reselect the current tab when the help button has just become visible
                        if (helpButtonAdded) {
                            int tabPos = tabLayout.getSelectedTabPosition();
                            TabLayout.Tab currentTab = tabLayout.getTabAt(tabPos);
                            if (currentTab != null) {
                                currentTab.select();
                            }
                        }
                    }
                } else {
                    // Detached for the whole rebuild, so neither removing tabs nor adding the
                    // initially selected one fires onToolbarAction.
                    tabLayout.setOnTabSelectedListener(null);
                    tabLayout.removeAllTabs();
                    boolean selectedItemFound = false;

                    for (int i = 0; i < keys.size(); i++) {
                        String key = keys.get(i);
                        int layoutId = mode.getTabViewResId();

                        // The flag picks which factory turns the key into a label and a
                        // description; both use the same key.
                        final ChartSelectorAdapter.ChartItem item = isBarSize
                                ? ChartSettingsDialog.BarSize.getOrCreate(key)
                                : ChartSettingsDialog.ChartPeriod.getOrCreate(key);

                        final TabLayout.Tab tab = tabLayout.newTab()
                                .setCustomView(layoutId)
                                .setTag(key)
                                .setText(item.getLabel())
                                .setContentDescription(item.getDescription());

                        AccessibilityHelper.setNoTooltipAccessibilityDelegate(tab.view);

                        // Touch handling is per tab so partially scrolled-off tabs can be clicked,
                        // see handleTabTouch.
                        tab.view.setOnTouchListener((v, event) -> handleTabTouch(tab, v, event));

                        // Only the first tab whose key equals selected is added as selected; later
                        // duplicates are added unselected.
                        if (selectedItemFound || !key.equals(selected)) {
                            tabLayout.addTab(tab, false);
                        } else {
                            tabLayout.addTab(tab, true);
                            selectedItemFound = true;
                        }
                    }

                    if (selectedItemFound) {
                        Logger2.log("Tabs changed and there is a selected item (key to select = " + selected
                                + ", key set to select from = " + TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")", true);
                        // make sure the selected tab is scrolled into view once the new tabs are laid out
                        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            public void onLayoutChange(View v,
                                                       int l, int t, int r, int b,
                                                       int oldL, int oldT, int oldR, int oldB) {
                                v.removeOnLayoutChangeListener(this);
                                TabLayout tabs = (TabLayout) v;
                                int position = tabs.getSelectedTabPosition();
                                if (position != -1) {
                                    // scroll selected tab to visible position
                                    TabLayout.Tab tab = tabs.getTabAt(position);
                                    if (tab != null) {
                                        tab.select();
                                    } else {
                                        Logger2.warning("null selected tab to scroll to");
                                    }
                                } else {
                                    Logger2.warning("no selected tab to scroll to");
                                }
                            }
                        });
                    } else {
                        Logger2.error("Tabs changed, but nothing is selected in Chart's Toolbar (key to select = " + selected
                                + ", key set to select from = " + TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")");
                    }
                    tabLayout.setOnTabSelectedListener(tabListener);
                }

                // The toggles are refreshed from chartType on every pass, and only when this mode
                // created both buttons.
                if (mode.showChartModeToggle() && modeButtonFirst != null && modeButtonSecond != null) {
                    updateModeButtonVisibility(chartType);
                }
            }

            // Returns true when the touch is consumed. MOVE events are never consumed, so the
            // strip can still scroll. Other events are consumed when under 60% of the tab is
            // visible, e.g. a 200px tab with 100px visible gives 0.5; on ACTION_UP such a tab is
            // clicked directly.
            private boolean handleTabTouch(TabLayout.Tab tab, View actualTabView, MotionEvent event) {
                boolean shouldConsumeEvent = false;

                if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    return false;
                }

                Rect rect = new Rect();
                tab.view.getGlobalVisibleRect(rect);

                int viewWidth = rect.right - rect.left;
                if (viewWidth / (float) tab.view.getWidth() < 0.6f) {
                    shouldConsumeEvent = true;
                }

                if (shouldConsumeEvent && event.getAction() == MotionEvent.ACTION_UP) {
                    actualTabView.performClick();
                }

                return shouldConsumeEvent;
            }
        });
    }

    private static void openSettings(ChartToolbarCallbacks callbacks, View v) {
        callbacks.showSettingsDialog();
    }

    private void onFirstModeClick(ChartToolbarCallbacks callbacks, View view) {
        applyModeFromSettings(callbacks);
    }

    private void onSecondModeClick(ChartToolbarCallbacks callbacks, View view) {
        applyModeFromSettings(callbacks);
    }

    /**
     * Both toggle buttons call this. It re-reads the current chart type from the callbacks, and a
     * null result leaves the toggles unchanged.
     */
    public final void applyModeFromSettings(ChartToolbarCallbacks callbacks) {
        ChartType chartSubscription = callbacks.getSubscriptionParams();
        if (chartSubscription != null) {
            updateModeButtonVisibility(chartSubscription);
        }
    }

    public final void updateHelpVisibility(Record record) {
        if (helpButton != null) {
            // Requires an available mode and that the last non-loading updateTabs did not hide the
            // button.
            final boolean visible = isModeAvailable(record) && !chartModeHidden;
            BaseUIUtil.setVisibleOrGone(helpButton, visible);
        }
    }

    public final void updateModeButtonVisibility(ChartType chartType) {
        // LINE shows the first button and hides the second; any other type does the reverse.
        boolean line = chartType == ChartType.LINE;
        BaseUIUtil.setVisibleOrGone(modeButtonFirst, line);
        BaseUIUtil.setVisibleOrGone(modeButtonSecond, !line);
    }

    public void updateTitle(final Record record) {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                // Converter mode shows the record's conidEx text as the title, empty when it is
                // null, and only when the title is attached to a window.
                if (mode == ChartView.Mode.converter) {
                    if (titleView != null && titleView.isAttachedToWindow()) {
                        String conidExchName = record.conidEx();
                        titleView.setText(StringUtils.notNull(conidExchName));
                        contentView.requestLayout();
                    }
                } else if (mode == ChartView.Mode.chartTrader || fullscreen) {
                    updateHelpVisibility(record);
                }
            }
        });
    }

    /**
     * && binds tighter than ||, so chartTrader qualifies in any screen state while
     * contractDetails4 qualifies only in fullscreen; either must then pass every record and
     * settingsEnabled check.
     */
    public final boolean isModeAvailable(Record record) {
        return (mode == ChartView.Mode.chartTrader ||
                mode == ChartView.Mode.contractDetails4 && fullscreen) &&
                settingsEnabled &&
                ChartTraderModel.isTradable(record) &&
                TradingPermissionUtils.isBuyPermission(record) &&
                StringUtils.isNotNull(record.conidEx());
    }

    public int getContentHeight() {
        // Measured height from the last measure pass, zero if the content has not been measured
        // yet.
        return contentView.getMeasuredHeight();
    }
}
