/*
 * Builds and drives an FYI notification settings screen: a global push switch tied to push-service
 * availability, plus one row per active notification section with an on/off switch and optional
 * range sliders. restore rebuilds the rows from a FyiConfigurationData, applyData copies model
 * values into the views, and save copies the views back into the model, so restore must run before
 * the other two. FyiSettingItem owns a section row and its FyiPropertyAdapter sliders, each of
 * which wraps a FyiRangeViewHolder around a RangeSeekBarFloat. Slider moves travel up through
 * FyiValueListener callbacks, which turn the section on, mark the data changed and show the value
 * in the overlay.
 */
package atws.shared.fyi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.RangeSeekBar;
import atws.shared.ui.component.RangeSeekBarFloat;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ViewportState;

import resources.DimenIds;
import resources.LayoutIds;
import resources.ViewIds;

import fyi.DisclaimerId;
import fyi.FyiBounds;
import fyi.FyiItem;

import feature.fyi.lib.model.FyiSectionModel;

import navigation2.AssoAuthenticator;

import ssoserver.ServerRequest;

import text.StringUtils;

import control.AllowedFeatures;

import utils.Logger2;
import utils.NumberUtils;

import gcm.GcmRegistry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FyiSettingsAdapter {

    /**
     * Section rows in the order restore built them; applyData and save walk this list, and restore
     * clears it together with the container views so the two stay in step.
     */
    private final List<FyiSettingItem> m_rows = new ArrayList();
    private final SwitchCompat m_enableSwitch;
    private final FyiSettingsListener m_host;
    private final View m_toggleRow;
    private final TextView m_unavailableText;
    private final TextView m_detailText;
    private final TextView m_reasonText;
    private final ViewportState m_header;
    private final FyiSettingsOverlay m_overlay;
    /**
     * Model set by restore; it stays null until then, or when restore got null, and in that case
     * toggling the global switch only persists the flag.
     */
    private FyiSettingsSubscriptionLogic.FyiConfigurationData m_data;

    /**
     * Attached to the global switch itself, which has already flipped its own checked state when
     * the click arrives, so this only persists the new state.
     */
    private final View.OnClickListener m_onRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSwitchChanged();
        }
    };

    /**
     * Attached to the whole toggle row: a tap on the row does not toggle the switch by itself, so
     * it is flipped here, and the tap is ignored while the switch is disabled because push service
     * is unavailable.
     */
    private final View.OnClickListener m_onToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_enableSwitch.isEnabled()) {
                m_enableSwitch.setChecked(!m_enableSwitch.isChecked());
                onSwitchChanged();
            }
        }
    };

    /**
     * Tints the touched view with highlight_color while it is pressed. It returns false, so the
     * view still handles the event and its click listener fires.
     */
    private final View.OnTouchListener m_onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int _color = BaseUIUtil.getColorFromView(view, DimenIds.highlight_color);
            BaseUIUtil.handleTouchHighlight(view, event, _color);
            return false;
        }
    };

    /**
     * Tapping the detail or reason text flips the host's show-reason flag; the reason is shown
     * only while push service is unavailable and the flag is now set, so a second tap hides it
     * again.
     */
    private final View.OnClickListener m_gcmReasonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean _showGcmUnavailabilityReason = !m_host.showGcmUnavailabilityReason();
            m_host.showGcmUnavailabilityReason(_showGcmUnavailabilityReason);
            GcmAvailability _gcmAvailability = GcmRegistry.getGcmAvailability();
            m_reasonText.setText(_gcmAvailability.reason());
            if (!_gcmAvailability.available() && _showGcmUnavailabilityReason) {
                m_reasonText.setVisibility(View.VISIBLE);
            } else {
                m_reasonText.setVisibility(View.GONE);
            }
        }
    };

    private void onSwitchChanged() {
        persistSwitchStateAndRegisterDevice();
    }

    // value has the form "<target>|<serviceId>,<serviceId>,..."
    private static ServerRequest createLoginRequest(String value) {
        // Limit 2 splits only at the first bar, so "x|a,b" gives target "x" and service list
        // "a,b"; without a bar the array has one element and no parameters are built.
        String[] _values = value.split("\\|", 2);
        String _url = _values[0];
        Map<String, String> _parameters = buildServiceIdMap(_values);
        return new ServerRequest(_url, "AM.LOGIN", true, _parameters);
    }

    /**
     * Numbers the services from 1, reusing the index constant as the start: for [target, "a,b"]
     * the map is serviceID1=a, serviceID2=b. Returns null rather than an empty map when the array
     * has no second element.
     */
    private static Map<String, String> buildServiceIdMap(String[] values) {
        final int _servicesIndex = 1;

        String[] _services = (values.length > _servicesIndex) ? values[_servicesIndex].split(",") : null;
        Map<String, String> _parameters = null;
        if (_services != null && _services.length > 0) {
            _parameters = new HashMap<>();
            int _index = _servicesIndex;
            for (String s : _services) {
                _parameters.put("serviceID" + _index, s);
                _index++;
            }
        }
        return _parameters;
    }

    /**
     * Formatters used only for restore's debug logging; they read the model and change nothing.
     */
    private static String describeFyiType(FyiSectionModel type) {
        return "FYIType[name=" + type.name() + ", code=" + type.code() + "]";
    }

    private static String describeConfiguration(FyiItem configuration) {
        return "FYIConfiguration[enabled=" + configuration.isEnabled() + ", type=" + describeFyiType(configuration.type()) + "]";
    }

    private static String describeBounds(FyiBounds bounds) {
        return "FYIPropertyBounds[encode=" + bounds.encode() + "]";
    }

    private static String describePropertyType(DisclaimerId propertyType) {
        return "FYIPropertyType[name=" + propertyType.name() + ", code=" + propertyType.getCode() + "]";
    }

    /**
     * The content stub must be inflated before the toggle row, switch and overlay lookups that
     * follow, since those views can come from contentLayout; the three status texts are looked up
     * inside the header only.
     */
    public FyiSettingsAdapter(FyiSettingsListener host, int contentLayout) {
        m_host = host;
        View _header = m_host.findViewById(ViewIds.fyi_settings_header);
        m_header = new ViewportState(_header);
        ViewStub _contentStub = (ViewStub) m_host.findViewById(ViewIds.fyi_content_stub);
        _contentStub.setLayoutResource(contentLayout);
        _contentStub.inflate();
        m_toggleRow = m_host.findViewById(ViewIds.fyi_toggle_row);
        m_unavailableText = (TextView) _header.findViewById(ViewIds.fyi_unavailable_text);
        m_detailText = (TextView) _header.findViewById(ViewIds.fyi_details_text);
        m_reasonText = (TextView) _header.findViewById(ViewIds.fyi_reason_text);
        m_enableSwitch = (SwitchCompat) m_host.findViewById(ViewIds.fyi_enable_switch);
        m_overlay = (FyiSettingsOverlay) m_host.findViewById(ViewIds.fyi_settings_overlay);
    }

    /**
     * Pushes model values into every row and its sliders; before restore has built rows the list
     * is empty and nothing happens.
     */
    public void applyData() {
        for (FyiSettingItem _row : m_rows) {
            _row.applyDataToView();
        }
    }

    /**
     * Factory called by restore once per shown section; protected so a subclass can return its own
     * FyiSettingItem type. The new row adds its own view to parent.
     */
    protected FyiSettingItem createRow(FyiItem fyiConfig, FyiSettingsSubscriptionLogic.FyiConfigurationData data, FyiSettingsSubscriptionLogic.FyiSectionData fyiSectionData, ViewGroup parent, FyiValueListener listener, FyiSettingsListener settingsListener) {
        return new FyiSettingItem(fyiConfig, data, fyiSectionData, parent, listener);
    }

    /**
     * Persists the global switch state when user storage exists, and marks push as changed on the
     * model if one has been set.
     */
    private void persistSwitchStateAndRegisterDevice() {
        PersistentStorage _persistentStorage = UserPersistentStorage.getInstance();
        if (_persistentStorage != null) {
            _persistentStorage.setPushEnabled(m_enableSwitch.isChecked());
        }
        if (m_data != null) {
            m_data.markPushChanged();
        }
    }

    /**
     * Rebuilds the screen from scratch: old row views and entries are dropped first so repeated
     * calls do not duplicate rows, availability is reapplied, then one row is created per active
     * configuration. Null data leaves the section list empty but still restores the header
     * viewport.
     */
    public void restore(FyiSettingsSubscriptionLogic.FyiConfigurationData data, final Bundle savedInstanceState) {
        Logger2.debug("FyiSettingsAdapter.restore() data=" + data);
        m_data = data;
        ViewGroup _rowContainer = (ViewGroup) m_host.findViewById(ViewIds.rows_container);
        _rowContainer.removeAllViews();
        m_rows.clear();
        refreshGcmAvailability();
        if (data != null) {
            // Shared by every row: any slider move marks the whole configuration changed and shows
            // the moved thumb's formatted value in the overlay.
            final FyiValueListener _listener = new FyiValueListener() {
                @Override
                public void onValueChanged(RangeSeekBar rangeSeekBar, String value) {
                    data.markDataChanged();
                    m_overlay.showValue(rangeSeekBar, value);
                }
            };

            for (FyiItem _fyiConfig : data.buildActiveList()) {
                Logger2.debug(" next fyiConfig: " + describeConfiguration(_fyiConfig));
                for (Map.Entry<DisclaimerId, FyiBounds> _property : _fyiConfig.properties().entrySet()) {
                    DisclaimerId _key = _property.getKey();
                    FyiBounds _value = _property.getValue();
                    Logger2.debug("  key: " + describePropertyType(_key) + ";  value=" + FyiSettingsAdapter.describeBounds(_value));
                }

                // The section is found by the type's code and is dereferenced both by the check
                // below and by the new row, so every active type needs a section.
                FyiSettingsSubscriptionLogic.FyiSectionData _fyiBounds = data.getSection(_fyiConfig.type().code());
                if (!AllowedFeatures.isCnBuildFlag() // in CN builds rows without a value are hidden
                        || StringUtils.isNotNull(_fyiBounds.getValue())) {
                    FyiSettingItem _row = createRow(_fyiConfig, data, _fyiBounds, _rowContainer, _listener, m_host);
                    m_rows.add(_row);
                }
            }
        }
        // Deferred through post so the header viewport is restored after the rows just added are
        // attached; savedInstanceState may be null, as the controller passes once its state is
        // used.
        _rowContainer.post(new Runnable() {
            @Override
            public void run() {
                m_header.restoreViewport(savedInstanceState);
            }
        });
    }

    // saveInstanceBundle may be null
    public void save(Bundle saveInstanceBundle) {
        // Copies each row's switch and slider positions into the section model before the header
        // viewport is saved.
        for (FyiSettingItem _row : m_rows) {
            _row.scrapeDataFromView();
        }
        m_header.saveViewport(saveInstanceBundle);
    }

    /**
     * The unavailable and detail texts show only while push service is unavailable; the reason
     * text also needs the host flag. Listeners are set on every call, and each setter replaces the
     * previous listener.
     */
    private void updateGcmStatus(GcmAvailability gcmAvailability) {
        boolean _gcmAvailable = gcmAvailability.available();
        int _unavailableVisibility = _gcmAvailable ? View.GONE : View.VISIBLE;
        int _reasonVisibility = (_gcmAvailable || !m_host.showGcmUnavailabilityReason()) ? View.GONE : View.VISIBLE;
        m_unavailableText.setVisibility(_unavailableVisibility);
        m_detailText.setVisibility(_unavailableVisibility);
        m_reasonText.setVisibility(_reasonVisibility);
        m_reasonText.setText(gcmAvailability.reason());
        m_detailText.setOnTouchListener(m_onTouchListener);
        m_detailText.setOnClickListener(m_gcmReasonClickListener);
        m_reasonText.setOnClickListener(m_gcmReasonClickListener);
    }

    public void refreshGcmAvailability() {
        applyAvailability(GcmRegistry.getGcmAvailability());
    }

    /**
     * The switch is checked only when push service is available, user storage exists and push was
     * stored as enabled; every other case unchecks it. It is enabled only while available, so the
     * row listener ignores taps otherwise.
     */
    public void applyAvailability(GcmAvailability gcmAvailability) {
        boolean _gcmAvailable = gcmAvailability.available();
        if (_gcmAvailable) {
            PersistentStorage _persistentStorage = UserPersistentStorage.getInstance();
            if (_persistentStorage != null) {
                boolean _enableNotifications = _persistentStorage.isPushEnabled();
                if (_enableNotifications) {
                    m_enableSwitch.setChecked(true);
                } else {
                    m_enableSwitch.setChecked(false);
                }
            } else {
                m_enableSwitch.setChecked(false);
            }
        } else {
            m_enableSwitch.setChecked(false);
        }
        m_enableSwitch.setEnabled(_gcmAvailable);
        m_enableSwitch.setOnClickListener(m_onRowClickListener);
        m_toggleRow.setOnClickListener(m_onToggleClickListener);
        updateGcmStatus(gcmAvailability);
    }


    /**
     * One section row: inflates its layout into the parent, wires the section switch and row
     * click, and adds a slider row for each property with a real range. applyDataToView and
     * scrapeDataFromView move the on flag and slider values between the section model and the
     * views.
     */
    protected static class FyiSettingItem {
        private final FyiSettingsSubscriptionLogic.FyiConfigurationData m_data;
        private final FyiSettingsSubscriptionLogic.FyiSectionData m_fyiSectionData;
        private final FyiItem m_fyiConfig;
        private final List<FyiPropertyAdapter> m_rowItems = new ArrayList();
        private final SwitchCompat m_enableSwitch;
        private final TextView m_reasonText;

        /**
         * Overridable layout; it must contain the row, switch, title, description, container and
         * trading-platform label ids looked up below.
         */
        protected int getLayoutId() {
            return LayoutIds.fyi_setting_item;
        }

        protected FyiSettingItem(FyiItem fyiConfig, FyiSettingsSubscriptionLogic.FyiConfigurationData data, FyiSettingsSubscriptionLogic.FyiSectionData fyiSectionData, ViewGroup parent, FyiValueListener listener) {
            m_fyiConfig = fyiConfig;
            m_fyiSectionData = fyiSectionData;
            m_data = data;
            LayoutInflater _inflater = LayoutInflater.from(parent.getContext());
            View _root = _inflater.inflate(getLayoutId(), null);
            parent.addView(_root);

            // A section that is not visible gets no row click listener; applyDataToView also shows
            // its switch checked and disabled.
            if (m_fyiSectionData.isVisible()) {
                _root.requireViewById(ViewIds.fyi_item_row).setOnClickListener(this::onRowClick);
            }
            m_enableSwitch = (SwitchCompat) _root.requireViewById(ViewIds.fyi_item_switch);
            // The switch handles clicks only when the section has no value; sections with a value
            // are reached through the row click and the login request instead.
            m_enableSwitch.setOnClickListener(!StringUtils.isNotEmpty(m_fyiSectionData.getValue()) ? this::onDisabledClick : null);
            m_enableSwitch.setClickable(!StringUtils.isNotEmpty(m_fyiSectionData.getValue()));
            String _title = m_fyiConfig.type().name();
            TextView _titleText = (TextView) _root.findViewById(ViewIds.fyi_item_title);
            _titleText.setText(_title);

            String _description = m_fyiConfig.type().description();
            TextView _descriptionText = (TextView) _root.findViewById(ViewIds.fyi_item_description);
            _descriptionText.setText(_description);

            ViewGroup _rowContainer = (ViewGroup) _root.findViewById(ViewIds.rows_container);
            _rowContainer.removeAllViews();
            // Wraps the outer listener so a slider move first turns this section on.
            FyiValueListener _rangeListener = new FyiValueListener() {
                @Override
                public void onValueChanged(RangeSeekBar rangeSeekBar, String value) {
                    onRangeChanged(listener, rangeSeekBar, value);
                }
            };

            m_reasonText = (TextView) _root.requireViewById(ViewIds.trading_platform_label);

            // Properties without a usable range get no slider, so apply and scrape skip them as
            // well.
            for (DisclaimerId _property : m_fyiConfig.properties().keySet()) {
                FyiSettingsSubscriptionLogic.FyiPropertyData _propertyData = m_fyiSectionData.getProperty(_property.getCode());
                if (hasRange(_propertyData)) {
                    FyiPropertyAdapter _propertyAdapter = new FyiPropertyAdapter(_property, _propertyData, _rowContainer, _rangeListener);
                    m_rowItems.add(_propertyAdapter);
                }
            }
        }

        /**
         * A property needs data and distinct bounds to get a slider: bounds 5 and 5 leave nothing
         * to choose, so no row is built. The floats are compared exactly.
         */
        private static boolean hasRange(FyiSettingsSubscriptionLogic.FyiPropertyData data) {
            return data != null && data.getBoundMin() != data.getBoundMax();
        }

        public void applyDataToView() {
            boolean _isOn = m_fyiSectionData.isOn();
            boolean _isVisible = m_fyiSectionData.isVisible();
            Logger2.debug("BaseFyiSettingAdapter.applyDataToView(" + m_fyiConfig.type().name() + ") isOn=" + _isOn + ", canDisable=" + _isVisible);
            // A section that cannot be switched off (not visible) is shown checked and disabled
            // whatever its on flag; a visible one mirrors the flag, so visible=true, on=false
            // gives an enabled, unchecked switch.
            boolean _switchOn = !_isVisible || _isOn;
            m_enableSwitch.setChecked(_switchOn);
            m_enableSwitch.setEnabled(_isVisible);

            BaseUIUtil.setVisibleOrGone(m_reasonText, m_fyiSectionData.isTradingPlatformSection());

            for (FyiPropertyAdapter _rowItem : m_rowItems) {
                _rowItem.applyDataToView();
            }
        }

        private void onRowClick(View v) {
            handleClick(v.getContext(), false);
        }

        private void onDisabledClick(View v) {
            handleClick(v.getContext(), true);
        }

        /**
         * A slider move turns the section on in both the switch and the model, then hands the
         * value to the outer listener, which marks the configuration changed.
         */
        private void onRangeChanged(FyiValueListener listener, RangeSeekBar rangeSeekBar, String value) {
            m_enableSwitch.setChecked(true);
            m_fyiSectionData.setOn(true);
            listener.onValueChanged(rangeSeekBar, value);
        }

        /**
         * isDisabledClick is true for taps on the switch itself, which has already toggled its own
         * state, so only row taps flip it here; both cases mark the configuration changed.
         */
        private void handleClick(Context context, boolean isDisabledClick) {
            // sections with a value are opened through a login request instead of being toggled
            if (StringUtils.isNotEmpty(m_fyiSectionData.getValue())) {
                AssoAuthenticator.openSsoByBrowserType(context, createLoginRequest(m_fyiSectionData.getValue()));
            } else {
                m_data.markDataChanged();
                if (!isDisabledClick) {
                    m_enableSwitch.setChecked(!m_enableSwitch.isChecked());
                }
            }
        }

        /**
         * The on flag is read from the switch, not the model, and then each slider writes its
         * selection back into its property data.
         */
        public void scrapeDataFromView() {
            boolean _isOn = m_enableSwitch.isChecked();
            Logger2.debug("BaseFyiSettingAdapter.scrapeDataFromView(" + m_fyiConfig.type().name() + ") isOn=" + _isOn);
            m_fyiSectionData.setOn(_isOn);
            for (FyiPropertyAdapter _rowItem : m_rowItems) {
                _rowItem.scrapeDataFromView();
            }
        }
    }

    /**
     * Receives the seek bar that moved and the formatted value of the thumb being moved.
     */
    public interface FyiValueListener {
        void onValueChanged(RangeSeekBar seekBar, String selectedMinValue);
    }

    /**
     * One slider row for a property: the bounds read at construction set the slider's range, and
     * the active min and max are clamped into them each time data is applied.
     */
    protected static class FyiPropertyAdapter {

        private final FyiSettingsSubscriptionLogic.FyiPropertyData m_bounds;
        private final DisclaimerId m_property;
        private final FyiRangeViewHolder m_rangeHolder;
        private final float m_minValue;
        private final float m_maxValue;

        public FyiPropertyAdapter(DisclaimerId property, FyiSettingsSubscriptionLogic.FyiPropertyData bounds, ViewGroup rowContainer, FyiValueListener rangeListener) {
            m_property = property;
            m_bounds = bounds;

            LayoutInflater _inflater = LayoutInflater.from(rowContainer.getContext());
            View _root = _inflater.inflate(LayoutIds.fyi_property_item, null);
            rowContainer.addView(_root);

            float _bMin_original = bounds.getBoundMin();
            float _bMax_original = bounds.getBoundMax();
            float _step = bounds.getStep();
            int _fractionDigits = bounds.getDecimals();

            float _min_original = bounds.getMin();
            float _max_original = bounds.getMax();

            float _bMin = _bMin_original;
            float _bMax = _bMax_original;

            String _logPrefix = " BaseFyiPropertyAdapter<" + m_property.getCode() + '>';
            Logger2.debug(_logPrefix + " min=" + _bMin + "; max=" + _bMax + "; step=" + _step + "; fractionDigits=" + _fractionDigits);
            Logger2.debug("     activeMin=" + _min_original + "; activeMax=" + _max_original);

            // Bounds are kept so applyDataToView clamps against the range the slider was built
            // with, even if the property data's bounds change later.
            m_minValue = _bMin;
            m_maxValue = _bMax;

            m_rangeHolder = new FyiRangeViewHolder(_root, rangeListener);
            // Range and fraction digits are set before the first label update, so the labels use
            // the right number format.
            m_rangeHolder.setRange(_bMin, _bMax, _step, _fractionDigits);
            m_rangeHolder.updateLabels();

            String _title = m_property.name();
            TextView _titleText = (TextView) _root.findViewById(ViewIds.property_title);
            _titleText.setText(_title);
        }

        public void applyDataToView() {
            float _min_original = m_bounds.getMin();
            float _max_original = m_bounds.getMax();
            float _bMin_original = m_bounds.getBoundMin();
            float _bMax_original = m_bounds.getBoundMax();
            float _step = m_bounds.getStep();
            int _fractionDigits = m_bounds.getDecimals();

            String _logPrefix = " BaseFyiPropertyAdapter.applyDataToView(" + m_property.getCode();
            Logger2.debug(_logPrefix + " min=" + _bMin_original + "; max=" + _bMax_original + "; step=" + _step + "; fractionDigits=" + _fractionDigits);
            Logger2.debug("     activeMin=" + _min_original + "; activeMax=" + _max_original);

            // Active values outside the bounds are clamped with a warning: with bounds 0 to 100
            // and active -5 to 120 the slider gets 0 and 100. A min above the max bound or a max
            // below the min bound is passed on unchanged.
            float _min = _min_original;
            if (_min < m_minValue) {
                Logger2.warning("   activeMin fixed from " + _min + " to " + m_minValue);
                _min = m_minValue;
            }

            float _max = _max_original;
            if (_max > m_maxValue) {
                Logger2.warning("  activeMax fixed from " + _max + " to " + m_maxValue);
                _max = m_maxValue;
            }

            m_rangeHolder.setMinValue(_min);
            m_rangeHolder.setMaxValue(_max);
            m_rangeHolder.updateLabels();
        }


        /**
         * Writes the current thumb positions back as the property's active min and max, exactly as
         * the seek bar reports them.
         */
        public void scrapeDataFromView() {
            float _from = m_rangeHolder.getSelectedMin();
            float _to = m_rangeHolder.getSelectedMax();
            Logger2.debug(" BaseFyiPropertyAdapter.scrapeDataFromView(" + m_property.getCode() + ") from=" + _from + "; to=" + _to);
            m_bounds.setMin(_from);
            m_bounds.setMax(_to);
        }
    }

    /**
     * Holds a range seek bar and its min and max labels; labels are formatted with a NumberFormat
     * whose fraction digits setRange fixes, and each thumb change recolors the labels and reports
     * the moved thumb's value.
     */
    protected static class FyiRangeViewHolder {
        private final RangeSeekBarFloat rangeSeekBar;
        private final NumberFormat numberFormat;
        private TextView minTV;
        private TextView maxTV;
        private final int m_colorActive;
        private final int m_colorUnActive;

        protected FyiRangeViewHolder(View rView, final FyiValueListener listener) {
            this.numberFormat = NumberFormat.getInstance(NumberUtils.LOCALE);
            rangeSeekBar = (RangeSeekBarFloat) rView.findViewById(ViewIds.range_seek_bar);
            minTV = (TextView) rView.findViewById(ViewIds.range_min_value);
            maxTV = (TextView) rView.findViewById(ViewIds.range_max_value);
            m_colorActive = BaseUIUtil.getColorFromView(maxTV, DimenIds.active_text_color);
            m_colorUnActive = BaseUIUtil.getColorFromView(maxTV, DimenIds.inactive_text_color);
            // Change events arrive while dragging, so the labels and the overlay update
            // continuously rather than only on release.
            rangeSeekBar.notifyWhileDragging(true);
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onValuesChanged(RangeSeekBar rangeSeekBar, Number min, Number max) {
                    updateThumbColors(rangeSeekBar, (Float) min, (Float) max);
                }

                public void updateThumbColors(RangeSeekBar rangeSeekBar, final Float minValue, final Float maxValue) {
                    updateLabels();

                    Boolean whichThumb = rangeSeekBar.getSelectedThumb();
                    boolean _isInRtl = rangeSeekBar.isInRtl();
                    if (whichThumb != null) {
                        // The min label belongs to the true thumb in left-to-right layouts and to
                        // the false thumb in right-to-left ones; only the moving thumb's label
                        // gets the active color.
                        TextView _tv = (whichThumb && !_isInRtl) || (!whichThumb && _isInRtl) ? minTV : maxTV;
                        _tv.setTextColor(m_colorActive);
                    } else {
                        // No thumb is selected, so both labels return to the inactive color.
                        resetThumbColor(minTV);
                        resetThumbColor(maxTV);
                    }

                    // The reported value is the selected thumb's, formatted like the labels; a
                    // null value becomes a null string.
                    Float changedValue = (Float) rangeSeekBar.getSelectedThumbValue();
                    String s = formatValue(changedValue);
                    listener.onValueChanged(rangeSeekBar, s);
                }

                public void resetThumbColor(TextView textView) {
                    textView.setBackgroundDrawable(null);
                    textView.setTextColor(m_colorUnActive);
                }
            });
        }

        protected void updateLabels() {
            Float _minValue = rangeSeekBar.getSelectedMinValue();
            String _minString = formatValue(_minValue);
            minTV.setText(_minString);

            Float _maxValue = rangeSeekBar.getSelectedMaxValue();
            String _maxString = formatValue(_maxValue);
            maxTV.setText(_maxString);
        }

        /**
         * Returns null for a null value instead of throwing, so labels and listeners can receive
         * null.
         */
        private String formatValue(Float value) {
            String result = null;
            if (value != null) {
                result = numberFormat.format(value);
            }
            return result;
        }

        public float getSelectedMin() {
            return rangeSeekBar.getSelectedMinValue();
        }

        public float getSelectedMax() {
            return rangeSeekBar.getSelectedMaxValue();
        }

        public void setMinValue(float minValue) {
            rangeSeekBar.setSelectedMinValue(minValue);
        }

        /**
         * Minimum and maximum fraction digits are set equal, so with 2 digits 1.5 is shown with
         * two decimals and 1.234 as 1.23; the separator follows NumberUtils.LOCALE.
         */
        public void setRange(float min, float max, float step, int fractionDigits) {
            rangeSeekBar.setMinMax(min, max, step);
            numberFormat.setMinimumFractionDigits(fractionDigits);
            numberFormat.setMaximumFractionDigits(fractionDigits);
        }

        public void setMaxValue(float maxValue) {
            rangeSeekBar.setSelectedMaxValue(maxValue);
        }
    }
}
