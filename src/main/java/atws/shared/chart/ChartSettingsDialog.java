/*
 * Builds a bottom-sheet dialog whose controls edit one record's chart and turn the edits into
 * chart requests. A mode selector, a bar-size picker and a period picker share the chartMode
 * field. Picking a bar size clears the period and forces a bar-family mode. Picking a period
 * clears the bar size and may drop to a line mode. Most changes end in updateStudiesPanel, which
 * builds a SeriesKey in createRequest and hands it to the host's ChartSubscription, and several
 * switches also store flags in AppConfig. The nested BarSize and ChartPeriod classes map picker
 * tags to display text through static registries.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.SelectionAdapter;
import atws.shared.ui.WrappedBottomSheetDialog;
import atws.shared.ui.component.ModeSelector;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;

import history.HistoryFormat;
import history.TimeSeriesPan;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.LayoutIds;
import resources.StringIds;
import resources.ThemeIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;
import utils.StringList;

/**
 * Bottom-sheet chart-settings dialog that hosts the chart mode selector,
 * the period / bar-size pickers, the chart option switches and the
 * studies panel. Every change is sent to the host as a new chart
 * request.
 */
public class ChartSettingsDialog extends WrappedBottomSheetDialog {

    /**
     * Read once from dimension resources when the class initializes and truncated to whole pixels;
     * sizeBottomSheet uses the first as the lowest allowed peek height and the second as the
     * widest allowed sheet.
     */
    public static final int sheetPeekHeight = (int) ResourceStrings.getDimension(DimenRes.chart_settings_peek_height);
    public static final int sheetMaxWidth = (int) ResourceStrings.getDimension(DimenRes.chart_settings_max_width);

    public final boolean compactMode;
    public final ChartAdapter host;
    public final StatefulActivityBase parentActivity;
    public final ChartSelectorAdapter barSizeAdapter;
    public final CompoundButton dividendsSwitch;
    public final CompoundButton extendedSwitch;
    public final CompoundButton extraSwitch;
    public final CompoundButton legendSwitch;
    public final CompoundButton optionSwitch;
    public final CompoundButton studiesSwitch;
    public final ModeSelector modeSelector;
    public final ChartSelectorAdapter periodAdapter;
    public final View contentView;
    public final View dividendsRow;
    public final View optionRow;
    public final View studiesRow;
    /**
     * True only when the subscription manager enables study configuration and the symbol's default
     * price source supports studies; it decides whether the extra row and studies container are
     * shown, whether extraSwitch gets a listener, whether loadSettings touches extraSwitch and
     * whether the studies panel is built.
     */
    public final boolean showStudyToggle;
    public final Record record;
    /**
     * Stays null unless addStudiesPanel ran, which happens only with showStudyToggle; the
     * extraSwitch branch of checkedListener calls it without a check because that switch gets the
     * listener under the same condition.
     */
    public StudiesDialogController studiesPanel;

    /**
     * Chart type read and written by the mode selector listener, both picker listeners and
     * createRequest; it is null until loadSettings finds a series key or the user chooses a mode.
     */
    public ChartType chartMode;

    /**
     * Listener given to the mode selector; each toggle arrives as a ChartType and is handled by
     * onModeChanged.
     */
    public final ModeSelector.Listener periodPickerListener = new ModeSelector.Listener() {
        @Override
        public Context context() {
            return ChartSettingsDialog.this.getContext();
        }

        @Override
        public void onToggle(Object mode) {
            // The cast holds because the selector is built with ChartType.PRIMARY_TYPES.
            onModeChanged((ChartType) mode);
        }

        // Keeps the two pickers consistent with the new type. For a non-bar type the period is
        // kept, or derived from the selected bar size when none is picked, and replaced by the
        // first supported period when it is null or not in the symbol's list; the bar size is then
        // cleared. For example, with no period and no bar size, the first entry of getPeriods is
        // selected. For a bar-family type only a selected period that isBarPeriod rejects is
        // replaced by the default bar period, and a selected bar size is left alone.
        public void onModeChanged(ChartType newMode) {
            // Assigned before the selections change so the picker listeners, which read chartMode,
            // see the new type if those changes reach them.
            chartMode = newMode;
            String symbol = record.getChartKey();
            ChartSettings settings = record.getChartSettings();
            String currentPeriod = (String) periodAdapter.getSelectedItem();
            if (!ChartType.isBarFamily(chartMode)) {
                String currentBarSize = (String) barSizeAdapter.getSelectedItem();
                String period = currentPeriod;
                if (period == null && currentBarSize != null)
                    period = HistoryFormat.periodForBarSize(currentBarSize);
                StringList supportedPeriods = settings.getPeriods(symbol);
                String target = period == null || !supportedPeriods.contains(period) ? supportedPeriods.getString(0) : period;
                periodAdapter.selectItem(target);
                // Cleared explicitly so no bar size stays selected beside the period under a
                // non-bar type.
                barSizeAdapter.selectItem(null);
            } else if (currentPeriod != null && !settings.isBarPeriod(symbol, currentPeriod)) {
                periodAdapter.selectItem(settings.getDefaultBarPeriod(symbol));
            }
            // Shows chartMode again in the selector, then sends a request built from the updated
            // controls.
            pushModeToSelector();
            updateStudiesPanel();
        }
    };

    /**
     * Shared by all six switches and dispatched by identity. The extended and legend branches
     * apply their flag directly and send no new request: the first resizes the chart through a
     * ChartHostActivity owner and calls host.onStop, the second updates the subscription and
     * redraws the chart view. Every other branch stores its flag in AppConfig and then sends a new
     * request.
     */
    public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (button == extendedSwitch) {
                AppConfig.instance.setLargerCharts(checked);
                Activity owner = getOwnerActivity();
                // Only owners implementing ChartHostActivity are told to resize; for other owners
                // just the stored flag changes.
                if (owner instanceof ChartSubscription.ChartHostActivity)
                    ((ChartSubscription.ChartHostActivity) owner).updateChartSize();
                host.onStop();
            } else if (button == legendSwitch) {
                AppConfig.instance.setShowJaltaVio(checked);
                ChartSubscription subscription = host.getActivityHost();
                // Without a subscription only the stored flag and the redraw take effect.
                if (subscription != null)
                    subscription.setShowJaltaVio(checked);
                host.getChartView().invalidate();
            } else {
                if (button == optionSwitch) {
                    AppConfig.instance.setChartOrth(checked);
                } else if (button == studiesSwitch) {
                    AppConfig.instance.setChartIndicators(checked);
                } else if (button == dividendsSwitch) {
                    AppConfig.instance.setChartAnnotations(checked);
                } else if (button == extraSwitch) {
                    // The panel is reset before the flag changes and its items are rebuilt after,
                    // so updateItems runs with the new flag already stored.
                    studiesPanel.resetState();
                    AppConfig.instance.setChartStudies(checked);
                    studiesPanel.updateItems();
                }
                // createRequest reads the switches themselves, not AppConfig, so the request
                // reflects the switch that just changed.
                updateStudiesPanel();
            }
        }
    };

    /**
     * Constructs the pre-wired chart-settings dialog.
     *
     * @param ownerActivity activity that hosts the dialog
     * @param hostFragment  chart adapter this dialog drives
     * @param initialRecord record whose chart settings are edited
     * @param statefulHost  hosting activity for the studies
     *                      panel state
     * @param compactMode   {@code true} to use the compact theme
     */
    public ChartSettingsDialog(Activity ownerActivity, ChartAdapter hostFragment, Record initialRecord, StatefulActivityBase statefulHost, boolean compactMode) {
        // compactMode picks the compact theme; the same flag is handed to the mode selector below.
        super(ownerActivity, compactMode ? ThemeIds.chart_settings_compact : ThemeIds.chart_settings);

        // Stored so getOwnerActivity in checkedListener returns this activity.
        setOwnerActivity(ownerActivity);
        this.compactMode = compactMode;
        host = hostFragment;
        record = initialRecord;
        parentActivity = statefulHost;

        String symbol = initialRecord.getChartKey();
        ChartSettings settings = initialRecord.getChartSettings();
        // Studies support is judged from the default price source, the same source createRequest
        // sends.
        boolean supportsStudies = settings.supportsStudies(settings.getDefaultPriceSource(symbol));
        AllowedFeatures allowed = ConnectionController.getInstance().getSubscriptionManager();
        showStudyToggle = allowed.isStudyConfigEnabled() && supportsStudies;

        // Inflated without a parent; it is attached by setContentView near the end of the
        // constructor, and sizeBottomSheet can run only after that.
        contentView = getLayoutInflater().inflate(LayoutIds.chart_settings_dialog, null);

        ViewGroup modeSelectorSlot = (ViewGroup) contentView.findViewById(ViewIds.mode_selector_container);
        // Emptied first so the ModeSelector is the slot's only content.
        modeSelectorSlot.removeAllViews();
        modeSelector = new ModeSelector(periodPickerListener, 12, modeSelectorSlot, compactMode, ChartType.PRIMARY_TYPES);

        RecyclerView barSizeList = (RecyclerView) contentView.findViewById(ViewIds.bar_size_list);
        barSizeList.setHasFixedSize(true);
        StringList barSizeTags = settings.getBarSizes(symbol);
        // The adapter builds its items from these tags once in its constructor and never rebuilds
        // them, so both pickers keep the lists read here.
        barSizeAdapter = new SeriesArrayBuilder(barSizeTags, getContext());
        barSizeList.setAdapter(barSizeAdapter);

        RecyclerView periodList = (RecyclerView) contentView.findViewById(ViewIds.period_list);
        periodList.setHasFixedSize(true);
        StringList periodTags = settings.getPeriods(symbol);
        periodAdapter = new ChartOptionsProvider(periodTags, getContext());
        periodList.setAdapter(periodAdapter);

        optionRow = contentView.findViewById(ViewIds.option_row);
        // Row visibility matters beyond layout: createRequest ignores the option, studies and
        // dividends switches while their rows are hidden, even if checked.
        optionRow.setVisibility(settings.isOptionSettingAvailable() ? View.VISIBLE : View.GONE);
        optionSwitch = (CompoundButton) contentView.findViewById(ViewIds.option_switch);

        View legendRow = contentView.findViewById(ViewIds.legend_row);
        // The legend row needs chart trader and a tradable record, the extended row only chart
        // trader; both switches start from AppConfig and play no part in createRequest.
        BaseUIUtil.setVisibleOrGone(legendRow, allowed.isChartTraderEnabled() && ChartTraderModel.isTradable(initialRecord));
        legendSwitch = (CompoundButton) contentView.findViewById(ViewIds.legend_switch);
        legendSwitch.setChecked(AppConfig.instance.isShowJaltaVio());

        View extendedRow = contentView.findViewById(ViewIds.extended_row);
        BaseUIUtil.setVisibleOrGone(extendedRow, allowed.isChartTraderEnabled());
        extendedSwitch = (CompoundButton) contentView.findViewById(ViewIds.extended_switch);
        extendedSwitch.setChecked(AppConfig.instance.isLargerCharts());

        studiesRow = contentView.findViewById(ViewIds.studies_row);
        studiesRow.setVisibility(settings.hasStudies(symbol) ? View.VISIBLE : View.GONE);
        studiesSwitch = (CompoundButton) contentView.findViewById(ViewIds.studies_switch);

        View extraRow = contentView.findViewById(ViewIds.extra_row);
        BaseUIUtil.setVisibleOrGone(extraRow, showStudyToggle);
        View studiesContainer = contentView.findViewById(ViewIds.studies_container);
        BaseUIUtil.setVisibleOrGone(studiesContainer, showStudyToggle);
        extraSwitch = (CompoundButton) contentView.findViewById(ViewIds.extra_switch);

        // The dividends row is hidden when the settings carry no annotations; createRequest sends
        // this same collection as the marker list.
        AbstractCollection defaultDimensions = settings.getAnnotations();
        dividendsRow = contentView.findViewById(ViewIds.dividends_row);
        dividendsRow.setVisibility(defaultDimensions.isEmpty() ? View.GONE : View.VISIBLE);
        dividendsSwitch = (CompoundButton) contentView.findViewById(ViewIds.dividends_switch);

        // Runs before the switch and picker listeners are installed, so seeding those controls
        // here does not reach the listeners.
        loadSettings();

        View rootView = contentView;
        // Aligns the stored studies flag with the switch state just loaded; when loadSettings
        // found no series the switch keeps its layout default and that is what gets stored.
        if (showStudyToggle && extraSwitch.isChecked() != AppConfig.instance.isChartStudies()) {
            AppConfig.instance.setChartStudies(extraSwitch.isChecked());
        }

        // A deselection (null item) is ignored, so if the period listener's clearing of this
        // picker reaches here it does nothing. A picked bar size clears the period and, when the
        // mode is unset or not bar-family, switches to BAR before sending a request.
        barSizeAdapter.setSelectionListener(new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(SelectionAdapter adapter, int[] added, int[] removed) {
                if (adapter.getSelectedItem() != null) {
                    periodAdapter.selectItem(null);
                    if (chartMode == null || !ChartType.isBarFamilyName(chartMode.getName())) {
                        chartMode = ChartType.BAR;
                        pushModeToSelector();
                    }
                    updateStudiesPanel();
                }
            }
        });

        // A picked period clears the bar size. Example: with mode BAR and a period for which
        // isBarPeriod is false, chartMode becomes LINE and the selector is updated; with a bar
        // period the mode stays.
        periodAdapter.setSelectionListener(new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(SelectionAdapter adapter, int[] added, int[] removed) {
                String period = (String) adapter.getSelectedItem();
                if (period != null) {
                    barSizeAdapter.selectItem(null);
                    String symbol = record.getChartKey();
                    ChartSettings settings = record.getChartSettings();
                    if (chartMode != null && ChartType.isBarFamilyName(chartMode.getName()) && !settings.isBarPeriod(symbol, period)) {
                        chartMode = ChartType.LINE;
                        pushModeToSelector();
                    }
                    updateStudiesPanel();
                }
            }
        });

        // Each row toggles its switch on tap, so row taps and direct switch taps both end in
        // checkedListener.
        optionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSwitch.setChecked(!optionSwitch.isChecked());
            }
        });
        optionSwitch.setOnCheckedChangeListener(checkedListener);

        legendRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                legendSwitch.setChecked(!legendSwitch.isChecked());
            }
        });
        legendSwitch.setOnCheckedChangeListener(checkedListener);

        extendedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extendedSwitch.setChecked(!extendedSwitch.isChecked());
            }
        });
        extendedSwitch.setOnCheckedChangeListener(checkedListener);

        studiesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studiesSwitch.setChecked(!studiesSwitch.isChecked());
            }
        });
        studiesSwitch.setOnCheckedChangeListener(checkedListener);

        dividendsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dividendsSwitch.setChecked(!dividendsSwitch.isChecked());
            }
        });
        dividendsSwitch.setOnCheckedChangeListener(checkedListener);

        if (showStudyToggle) {
            extraRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraSwitch.setChecked(!extraSwitch.isChecked());
                }
            });
            extraSwitch.setOnCheckedChangeListener(checkedListener);
        }

        setContentView(rootView);
        // Must follow setContentView: sizeBottomSheet walks up from rootView to the sheet
        // container, which exists only once the view is attached.
        sizeBottomSheet(rootView);
        if (showStudyToggle)
            addStudiesPanel((ViewGroup) studiesContainer);
        setCanceledOnTouchOutside(true);
    }

    public static void sizeBottomSheet(View contentView) {
        // Assumes the content view sits two levels below the bottom-sheet view that carries the
        // BottomSheetBehavior.
        View bottomSheet = (View) contentView.getParent().getParent();
        BottomSheetBehavior<View> bsb = BottomSheetBehavior.from(bottomSheet);
        DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(contentView.getContext());
        // Portrait (height greater than width) peeks at half the height, otherwise two thirds,
        // never below sheetPeekHeight. Example: 1080 by 2400 gives max(1200, sheetPeekHeight);
        // 2400 by 1080 gives 2*1080/3 = 720, then max(720, sheetPeekHeight).
        int target = metrics.heightPixels > metrics.widthPixels ? Math.max(metrics.heightPixels / 2, sheetPeekHeight) : Math.max(2 * metrics.heightPixels / 3, sheetPeekHeight);
        bsb.setPeekHeight(target);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
        // Caps the sheet width at sheetMaxWidth; a narrower screen uses its full width.
        layoutParams.width = Math.min(metrics.widthPixels, sheetMaxWidth);
    }

    /**
     * Indicates whether the dialog was built in compact mode.
     *
     * @return {@code true} when compact layout is active
     */
    public boolean isCompactMode() {
        return compactMode;
    }

    /**
     * Reads the Extra-studies switch state.
     *
     * @return {@code true} when extra studies are enabled
     */
    public boolean isExtraSwitchChecked() {
        return extraSwitch.isChecked();
    }

    /**
     * Sets the Extra-studies switch state.
     *
     * @param checked new state
     */
    public void setExtraSwitchChecked(boolean checked) {
        extraSwitch.setChecked(checked);
    }

    /**
     * Sends the controls' current state as a new chart request: it builds a SeriesKey and passes
     * it to the host's subscription; with no subscription nothing is sent.
     */
    public final void updateStudiesPanel() {
        ChartSubscription parentState = host.getActivityHost();
        if (parentState != null) {
            parentState.requestChartData(createRequest(), true);
        }
    }

    /**
     * Copies the subscription's current series key into the controls: chart type to the mode
     * selector, timeframe to the bar size, raw label to the period, fx panel flag to the option
     * switch, non-empty options to studies, non-empty default options to dividends and non-empty
     * tags to extra. Without a subscription or a series key the controls are left as they are.
     */
    public void loadSettings() {
        ChartSubscription parentState = host.getActivityHost();
        if (parentState == null) {
            return;
        }

        SeriesKey series = parentState.getTimeSeriesKey();
        if (series != null) {
            ChartType seriesMode = series.getChartType();
            this.chartMode = seriesMode;
            modeSelector.setSelectedMode(seriesMode);
            String barSize = series.getTimeframe();
            // Empty strings become null so no picker item is selected for a missing value.
            barSizeAdapter.selectItem(StringUtils.isNullOrEmpty(barSize) ? null : barSize);
            String period = series.getRawLabel();
            periodAdapter.selectItem(!StringUtils.isNullOrEmpty(period) ? period : null);
            optionSwitch.setChecked(series.getFxPanel());
            studiesSwitch.setChecked(series.getOptions() != null && series.getOptions().length > 0);
            dividendsSwitch.setChecked(series.getDefaultOptions() != null && series.getDefaultOptions().length > 0);
            if (showStudyToggle) {
                List tags = series.getTags();
                extraSwitch.setChecked(tags != null && !tags.isEmpty());
            }
            // Legend and extended have no field in the series key, so they are read back from
            // AppConfig.
            legendSwitch.setChecked(AppConfig.instance.isShowJaltaVio());
            extendedSwitch.setChecked(AppConfig.instance.isLargerCharts());
        }
    }

    /** Shown again: the controls take the current settings. */
    public void refresh() {
        // When called after construction the switch listeners are installed, so setChecked calls
        // that change a switch here go through checkedListener and can store flags and send
        // requests.
        loadSettings();
    }

    /**
     * Stops any scrolling on the host chart while the dialog is shown.
     */
    @Override
    public void onStart() {
        // Paired with onStop, which makes the same call with false.
        host.getChartView().stopScroll(4L, true);

        super.onStart();
    }

    /**
     * Dismisses the studies panel and releases the chart scroll lock.
     */
    @Override
    public void onStop() {
        // studiesPanel is null when the study toggle was hidden.
        if (studiesPanel != null) {
            studiesPanel.dismiss();
        }

        host.getChartView().stopScroll(4L, false);

        super.onStop();
    }

    public final void addStudiesPanel(ViewGroup panelParent) {
        // Saving in the panel sends a new request built from the dialog's controls.
        studiesPanel = new StudiesDialogController(this, record.getChartKey(), new ChartSettingsSaver.ChartSettingsListener() {
            @Override
            public void onSaved() {
                updateStudiesPanel();
            }
        });
        panelParent.addView(studiesPanel.getContentView());
        ((ChartSubscription) parentActivity.getState()).runAfterStudyConfig(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    getWindow().peekDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (studiesPanel != null) {
                                studiesPanel.resetState();
                                studiesPanel.refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Recomputes the peek height and width of the bottom-sheet.
     */
    public void resizeSheet() {
        sizeBottomSheet(contentView);
    }

    /**
     * Shows the current chart mode in the mode-selector widget.
     */
    public final void pushModeToSelector() {
        modeSelector.setSelectedMode(chartMode);
    }

    /**
     * Builds the request from the controls. Studies, annotation markers and the fx panel flag
     * count only when their switch is checked and their row visible, and the studies configuration
     * list is filled only when the default price source supports studies. Period and bar size come
     * straight from the pickers, which the listeners keep from both being set after a user pick.
     */
    public final SeriesKey createRequest() {
        ChartSettings settings = record.getChartSettings();
        String symbol = record.getChartKey();
        String[] studies = studiesSwitch.isChecked() && studiesRow.getVisibility() == View.VISIBLE ? settings.getStudies(symbol).toStringArray() : null;
        String[] fxMarker = dividendsSwitch.isChecked() && dividendsRow.getVisibility() == View.VISIBLE ? settings.getAnnotations().toStringArray() : null;
        boolean showFxPanel = optionSwitch.isChecked() && optionRow.getVisibility() == View.VISIBLE;
        String priceSource = settings.getDefaultPriceSource(symbol);
        List studiesConfig = settings.supportsStudies(priceSource) ? ChartSubscription.getAllowedBarSizes(symbol) : null;
        Logger2.log("ChartSettingsDialog.createRequest() defaultSourcePrice=" + priceSource + " studiesConfig=" + studiesConfig);
        return new SeriesKey(record.conidExchange(), priceSource, (String) periodAdapter.getSelectedItem(), (String) barSizeAdapter.getSelectedItem(), chartMode, studies, fxMarker, studiesConfig, showFxPanel, ChartStudyUtil.isAutoSubscribe(symbol), TimeSeriesPan.NONE);
    }

    /**
     * Adapter entry for the bar-size picker: tag plus user-facing label
     * and description.
     */
    public static class BarSize implements ChartSelectorAdapter.ChartItem {
        /**
         * Tag-to-item map filled by the static block below; it must stay declared above that block
         * because static initializers run in textual order and register would otherwise find no
         * map.
         */
        public static final Map<String, BarSize> registry = new HashMap<String, BarSize>();
        public final String tag;
        public final String label;
        public final String description;

        /**
         * A resource id of -1 means the tag itself is shown; any other id is resolved through
         * ResourceStrings when the item is built.
         */
        public BarSize(String tag, int labelResId, int descriptionResId) {
            this.tag = tag;
            if (labelResId == -1) {
                this.label = tag;
            } else {
                this.label = ResourceStrings.getString(labelResId);
            }
            if (descriptionResId == -1) {
                this.description = tag;
            } else {
                this.description = ResourceStrings.getString(descriptionResId);
            }
        }

        /**
         * Re-registering a tag replaces the earlier item.
         */
        public static void register(String key, int labelResId, int descriptionResId) {
            registry.put(key, new BarSize(key, labelResId, descriptionResId));
        }

        /**
         * Returns null for unknown tags; getOrCreate is the variant that never does.
         */
        public static BarSize find(String tag) {
            return (BarSize) registry.get(tag);
        }

        /**
         * The fallback item is stored, so the warning is logged only on the first lookup of each
         * unknown tag.
         */
        public static BarSize getOrCreate(String tag) {
            BarSize instance = (BarSize) registry.get(tag);
            if (instance == null) {
                Logger2.warning("no translation for BarSize[" + tag + "]");
                instance = new BarSize(tag, -1, -1);
                registry.put(tag, instance);
            }
            return instance;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String tag() {
            return tag;
        }

        static {
            // The week and month entries reuse the period string resources, so these bar sizes
            // show the same text as ChartPeriod's 1w and 1m entries.
            register("1min", StringIds.bar_1min, StringIds.bar_1min_description); // 1 minute
            register("2min", StringIds.bar_2min, StringIds.bar_2min_description); // 2 minutes
            register("5min", StringIds.bar_5min, StringIds.bar_5min_description); // 5 minutes
            register("15min", StringIds.bar_15min, StringIds.bar_15min_description); // 15 minutes
            register("30min", StringIds.bar_30min, StringIds.bar_30min_description); // 30 minutes
            register("1h", StringIds.bar_1h, StringIds.bar_1h_description); // 1 hour
            register("4h", StringIds.bar_4h, StringIds.bar_4h_description); // 4 hours
            register("1d", StringIds.bar_1d, StringIds.bar_1d_description); // 1 day
            register("1w", StringIds.period_1w, StringIds.period_1w_description); // 1 week
            register("1m", StringIds.period_1m, StringIds.period_1m_description); // 1 month
        }
    }

    /**
     * Adapter entry for the period picker: tag plus user-facing label
     * and description.
     */
    public static class ChartPeriod implements ChartSelectorAdapter.ChartItem {
        /**
         * Separate from BarSize.registry: tags such as 1d, 1w and 1m exist in both maps, and 1d
         * gets different string resources in each, so a tag must be looked up in the registry of
         * the picker it belongs to.
         */
        public static final Map<String, ChartPeriod> registry = new HashMap<String, ChartPeriod>();
        public final String tag;
        public final String label;
        public final String description;

        /**
         * @param tag              period tag
         * @param labelResId       label string-resource id, or
         *                         {@code -1} to use the tag
         *                         verbatim
         * @param descriptionResId description string-resource
         *                         id, or {@code -1} to fall
         *                         back to the tag
         */
        public ChartPeriod(String tag, int labelResId, int descriptionResId) {
            this.tag = tag;
            if (labelResId == -1) {
                this.label = tag;
            } else {
                this.label = ResourceStrings.getString(labelResId);
            }
            if (descriptionResId == -1) {
                this.description = tag;
            } else {
                this.description = ResourceStrings.getString(descriptionResId);
            }
        }

        private static void register(String key, int labelResId, int descriptionResId) {
            registry.put(key, new ChartPeriod(key, labelResId, descriptionResId));
        }

        /**
         * Looks up a registered period by its tag.
         *
         * @param tag period tag
         * @return the registered period, or {@code null} when
         * not known
         */
        public static ChartPeriod find(String tag) {
            return (ChartPeriod) registry.get(tag);
        }

        /**
         * Returns the registered period for {@code tag} or — when missing —
         * logs a warning and registers an item that uses the tag as both
         * label and description.
         */
        public static ChartPeriod getOrCreate(String tag) {
            // Same caching as BarSize.getOrCreate, so the warning appears once per unknown tag.
            ChartPeriod instance = (ChartPeriod) registry.get(tag);
            if (instance == null) {
                Logger2.warning("no translation for ChartPeriod[" + tag + "]");
                instance = new ChartPeriod(tag, -1, -1);
                registry.put(tag, instance);
            }
            return instance;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String tag() {
            return tag;
        }

        static {
            // The same declaration-order rule as in BarSize applies to registry here.
            register("2h", StringIds.period_2h, StringIds.period_2h_description); // 2 hours
            register("1d", StringIds.period_1d, StringIds.period_1d_description); // 1 day
            register("2d", StringIds.period_2d, StringIds.period_2d_description); // 2 days
            register("1w", StringIds.period_1w, StringIds.period_1w_description); // 1 week
            register("1m", StringIds.period_1m, StringIds.period_1m_description); // 1 month
            register("3m", StringIds.period_3m, StringIds.period_3m_description); // 3 months
            register("6m", StringIds.period_6m, StringIds.period_6m_description); // 6 months
            register("1y", StringIds.period_1y, StringIds.period_1y_description); // 1 year
            register("2y", StringIds.period_2y, StringIds.period_2y_description); // 2 years
            register("5y", StringIds.period_5y, StringIds.period_5y_description); // 5 years
        }
    }
}
