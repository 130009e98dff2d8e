/*
 * Keeps option chain settings in four MapBackedStorage instances, each mirrored to its own
 * preferences key: defaults, chain data, per-underlying settings and custom values. loadSettings
 * fills them and creates defaults on a first run; each save method replaces one store and writes
 * its serialized form back under that key.
 */
package atws.shared.persistent;

import atws.shared.app.BaseTwsPlatform;
import control.ConnectionController;
import encoding.EncodingConstants;
import text.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores settings for option chain.
 */
public class ChainSettingsStore
{
    public static final String DEFAULTS = "chain_settings_defaults";
    public static final String DATA = "chain_settings_data";
    public static final String SETTINGS_BY_UNDERLYING = "chain_settings_by_underlying";
    public static final String CUSTOM_VALUES = "chain_settings_custom_values";


    public final MapBackedStorage defaultsStore = new MapBackedStorage();
    public final MapBackedStorage dataStore = new MapBackedStorage();
    public final MapBackedStorage customValuesStore = new MapBackedStorage();
    public final MapBackedStorage underlyingStore = new MapBackedStorage();

    /**
     * @return settings stored for the given underlying, or the default settings if none are stored
     */
    public Map getUnderlyingSettings(String r)
    {
        // The per-underlying store maps an underlying to the serialized form of its own map, so
        // the value for r is decoded a second time with the nested separator; a missing entry goes
        // through StringUtils.notNull before decoding.
        Map result = underlyingStore.toMap();
        MapBackedStorage mapBackedStorage = new MapBackedStorage(EncodingConstants.NESTED_SEPARATOR);
        mapBackedStorage.decode(StringUtils.notNull((String)result.get(r)));
        result = mapBackedStorage.toMap();
        // Defaults are used only when the stored map for r decodes to nothing, so an underlying
        // with any saved setting gets no defaults merged in.
        if (result.isEmpty()) {
            result.putAll(defaultsStore.toMap());
        }
        return result;
    }

    /**
     * @return all custom values
     */
    public Map getCustomValues()
    {
        return customValuesStore.toMap();
    }

    /**
     * @return chain data
     */
    public Map getChainData()
    {
        return dataStore.toMap();
    }

    public void loadSettings(PreferencesWrapper prefs)
    {
        if (ConnectionController.getInstance().getSubscriptionManager().isOptionChainEnabled()) {
            String temp = prefs.getString(DEFAULTS);
            // No defaults key yet: defaults are created once, chosen by upgrade state, and written
            // to preferences so later calls take the decode branch.
            if (temp == null) {
                BaseTwsPlatform.UpgradeState lastUpgradeState = BaseTwsPlatform.UpgradeState.getByCodeName(AppConfig.instance.getLastUpgradeState());
                HashMap defaults = new HashMap();
                // New users get eight strikes and three months; everyone else gets all strikes and
                // the maximum period.
                if (BaseTwsPlatform.UpgradeState.NEW_USER == lastUpgradeState) {
                    fillDefaults(prefs, defaults, ChainSettingsRowData.STRIKES_8.id(), ChainSettingsRowData.MONTHS_3.id());
                } else {
                    fillDefaults(prefs, defaults, ChainSettingsRowData.STRIKES_ALL.id(), ChainSettingsRowData.MAX.id());
                }
                defaultsStore.fromMap(defaults);
                prefs.putString(DEFAULTS, defaultsStore.serialize());
            } else {
                defaultsStore.decode(temp);
            }
            // DATA is read after the defaults branch, so on a first run it picks up the chain data
            // that fillDefaults has just saved.
            temp = prefs.getString(DATA, "");
            dataStore.decode(temp);
            temp = prefs.getString(SETTINGS_BY_UNDERLYING, "");
            underlyingStore.decode(temp);
            temp = prefs.getString(CUSTOM_VALUES, "");
            customValuesStore.decode(temp);
        }
    }

    public final void fillDefaults(PreferencesWrapper prefs, Map map, String strikes, String timePeriod)
    {
        // Splits one set of defaults across two stores: STRIKES and DISPLAY are saved at once as
        // chain data, then the map is cleared and left holding TIME_PERIOD and TRADING_CLASS,
        // which the caller stores as defaults.
        map.put("STRIKES", strikes);
        map.put("DISPLAY", String.valueOf(true));
        saveChainData(prefs, map);
        map.clear();
        map.put("TIME_PERIOD", timePeriod);
        map.put("TRADING_CLASS", ChainSettingsRowData.ALL_CLASSES.id());
    }

    public void saveUnderlyingSettings(PreferencesWrapper prefs, String key, Map value)
    {
        // Read-modify-write: entries for other underlyings are kept and only key is replaced by
        // the nested serialization of value.
        Map map = underlyingStore.toMap();
        MapBackedStorage mapBackedStorage = new MapBackedStorage(EncodingConstants.NESTED_SEPARATOR);
        mapBackedStorage.fromMap(value);
        map.put(key, mapBackedStorage.serialize());
        underlyingStore.fromMap(map);
        prefs.putString(SETTINGS_BY_UNDERLYING, underlyingStore.serialize());
    }

    public void saveCustomValues(PreferencesWrapper prefs, Map value)
    {
        customValuesStore.fromMap(value);
        prefs.putString(CUSTOM_VALUES, customValuesStore.serialize());
    }

    public void saveChainData(PreferencesWrapper prefs, Map value)
    {
        dataStore.fromMap(value);
        prefs.putString(DATA, dataStore.serialize());
    }
}
