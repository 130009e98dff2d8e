/*
 * Fixed rows for chain settings, each with an id, a value for the server, a translated label and a
 * label for the ellipsis menu. The rows are grouped into named sections in a static map. findById
 * looks a row up by id within one section.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.StringUtils;

public enum ChainSettingsRowData {
    /**
     * The labels are looked up once, when the enum class is first initialized, and keep those
     * values afterwards.
     */
    STRIKES_4("4", ResourceStrings.getString(StringIds.strikes_4)),
    STRIKES_8("8", ResourceStrings.getString(StringIds.strikes_8)),
    STRIKES_12("12", ResourceStrings.getString(StringIds.strikes_12)),
    STRIKES_20("20", ResourceStrings.getString(StringIds.strikes_20)),
    /**
     * STRIKES_ALL has a null server value and separate short and menu labels; the other
     * four-argument rows use their id as the server value.
     */
    STRIKES_ALL("All", null, ResourceStrings.getString(StringIds.all), ResourceStrings.getString(StringIds.strikes_all_menu)),

    MONTH_1("1M", ResourceStrings.getString(StringIds.month_1)),
    MONTHS_3("3M", ResourceStrings.getString(StringIds.months_3)),
    MONTHS_6("6M", ResourceStrings.getString(StringIds.months_6)),
    YEAR_1("1Y", ResourceStrings.getString(StringIds.year_1)),
    YEARS_2("2Y", ResourceStrings.getString(StringIds.years_2)),
    MAX("MAX", "MAX", ResourceStrings.getString(StringIds.max), ResourceStrings.getString(StringIds.max_menu)),

    ALL_CLASSES("All Classes", "All Classes", ResourceStrings.getString(StringIds.all_classes), ResourceStrings.getString(StringIds.all_classes_menu)),
    HIDE_WEEKLIES("Hide Weeklies", ResourceStrings.getString(StringIds.hide_weeklies));

    /**
     * Short form: the id doubles as the server value and the translated label doubles as the menu
     * label, so MONTHS_3 has id and server value 3M.
     */
    private ChainSettingsRowData(String id, String translatedValue) {
        this(id, id, translatedValue, translatedValue);
    }

    private ChainSettingsRowData(String id, String serverValue, String translatedValue, String ellipsisMenuValue) {
        m_id = id;
        m_translatedValue = translatedValue;
        m_ellipsisMenuValue = ellipsisMenuValue;
        m_serverValue = serverValue;
    }

    /**
     * Lookups stay within one section: findById("TIME_PERIOD", "3M") gives MONTHS_3, while
     * findById("STRIKES", "3M") or an unknown section name gives null.
     */
    public static ChainSettingsRowData findById(String sectionName, String id) {
        ChainSettingsRowData[] rowDatas = m_sections.get(sectionName);
        if (rowDatas != null) {
            for (ChainSettingsRowData rd : rowDatas) {
                if (StringUtils.equals(rd.id(), id)) {
                    return rd;
                }
            }
        }
        return null;
    }

    public String ellipsisMenuValue() {
        return m_ellipsisMenuValue;
    }

    public String id() {
        return m_id;
    }

    public String serverValue() {
        return m_serverValue;
    }

    public String translatedValue() {
        return m_translatedValue;
    }

    private String m_id;
    private String m_translatedValue;
    private String m_ellipsisMenuValue;
    private String m_serverValue;

    /**
     * The static block below fills this map. The enum constants are built before this field is
     * initialized, so the constructors must not touch it.
     */
    private static Map<String, ChainSettingsRowData[]> m_sections = new HashMap<>();

    static {
        m_sections.put(
                "STRIKES",
                new ChainSettingsRowData[]{STRIKES_4, STRIKES_8, STRIKES_12, STRIKES_20, STRIKES_ALL}
        );

        m_sections.put(
                "TIME_PERIOD",
                new ChainSettingsRowData[]{MONTH_1, MONTHS_3, MONTHS_6, YEAR_1, YEARS_2, MAX}
        );

        m_sections.put(
                "TRADING_CLASS",
                new ChainSettingsRowData[]{ALL_CLASSES, HIDE_WEEKLIES}
        );
    }
}
