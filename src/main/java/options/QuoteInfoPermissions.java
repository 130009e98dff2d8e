/*
 * Parses a JSON descriptor of quote permission rows and keeps the result as a process-wide
 * instance. initialize builds the instance from the content's row_types array, indexes each row by
 * its id and remembers the row with a tradable badge for badge text. A parse failure is logged and
 * leaves the previous instance in place, which is null if none was ever built. Callers then look
 * up rows by id and ask which section a row belongs to through the section predicates, each of
 * which is false for an unknown id.
 */
package options;

import android.content.Context;
import android.graphics.drawable.Drawable;

import atws.shared.columnchooser.IconResolver;
import atws.shared.util.ThemeUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

public class QuoteInfoPermissions {

  public final Map<String, PermissionRow> rowsByType = new HashMap<>();
  public PermissionRow tradableRow;

  public static QuoteInfoPermissions instance;

  /**
   * Requires a row_types array and, in each entry, an id and a section; a missing one throws
   * JSONException. A later row with the same id replaces the earlier one, and if several rows
   * carry a tradable badge the last one wins.
   */
  public QuoteInfoPermissions(String contentData) throws JSONException {
    JSONObject jsonBody = new JSONObject(contentData);
    JSONArray jsonArray = jsonBody.getJSONArray("row_types");
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      PermissionRow row = new PermissionRow(jsonObject);
      if (row.hasTradableBadge()) {
        tradableRow = row;
      }
      rowsByType.put(row.getRowId(), row);
    }
  }

  public static QuoteInfoPermissions getInstance() {
    return instance;
  }

  public static void initialize(String contentData) {
    try {
      instance = new QuoteInfoPermissions(contentData);
    } catch (Throwable e) {
      // Throwable is caught, so even runtime errors from malformed content are only logged.
      Logger2.error("QuoteInfoPermissionDescriptor.initialize failed", e);
    }
  }

  public PermissionRow getRow(String key) {
    return rowsByType.get(key);
  }

  public String getBadgeText(boolean value) {
    // Uses the remembered badge row; tradableRow stays null when no row carried a tradable badge.
    return tradableRow.getBadgeText(value);
  }

  public boolean isContractClarification(String key) {
    return "contract_clarification".equals(getSectionOf(key));
  }

  public boolean isMarginInfo(String key) {
    return "margin_info".equals(getSectionOf(key));
  }

  public boolean isMarketData(String key) {
    return "market_data".equals(getSectionOf(key));
  }

  public boolean isShortAvailability(String key) {
    return "short_availability".equals(getSectionOf(key));
  }

  public boolean isTradingPermissions(String key) {
    return "trading_permissions".equals(getSectionOf(key));
  }

  /**
   * Example: a row parsed from {"id":"x","section":"margin_info"} makes isMarginInfo("x") true and
   * the other section predicates false.
   */
  public final String getSectionOf(String rowId) {
    PermissionRow row = getRow(rowId);
    return row != null ? row.getSection() : null;
  }

  public static class TradableBadge {

    public final String enabledText;
    public final String disabledText;

    public TradableBadge(JSONObject jsonObject) throws JSONException {
      // Both keys are required: "1" holds the enabled text and "0" the disabled text.
      this.enabledText = jsonObject.getString("1");
      this.disabledText = jsonObject.getString("0");
    }

    public String getText(boolean enabled) {
      return enabled ? enabledText : disabledText;
    }
  }

  public static class PermissionRow {

    public final String rowId;
    public final String section;
    public final TradableBadge tradableBadge;
    public final String icon;
    public final String iconLight;
    public final String iconDark;
    public final String topLine;
    public final String secondLine;
    public final String faqTag;
    public final boolean upgradeAvailable;
    public final String clarificationType;
    public final boolean checkmark;
    public final boolean hideFromBar;

    /**
     * Optional strings default to null and optional flags to false. tradable_badge must be a JSON
     * object to be parsed; otherwise the row has no badge.
     */
    public PermissionRow(JSONObject jsonObject) throws JSONException {
      rowId = jsonObject.getString("id");
      section = jsonObject.getString("section");
      JSONObject tradableBadgeJson = jsonObject.optJSONObject("tradable_badge");
      tradableBadge = tradableBadgeJson == null ? null : new TradableBadge(tradableBadgeJson);
      icon = jsonObject.optString("icon", null);
      iconLight = jsonObject.optString("icon_light", null);
      iconDark = jsonObject.optString("icon_dark", null);
      topLine = jsonObject.optString("top_line", null);
      secondLine = jsonObject.optString("second_line", null);
      faqTag = jsonObject.optString("faq_tag", null);
      upgradeAvailable = jsonObject.optBoolean("upgrade_available", false);
      clarificationType = jsonObject.optString("clarification_type", null);
      checkmark = jsonObject.optBoolean("checkmark", false);
      hideFromBar = jsonObject.optBoolean("hide_from_bar", false);
    }

    public String getRowId() {
      return rowId;
    }

    public String getSection() {
      return section;
    }

    public String getTopLine() {
      return topLine;
    }

    public String getSecondLine() {
      return secondLine;
    }

    public boolean isUpgradeAvailable() {
      return upgradeAvailable;
    }

    public String getClarificationType() {
      return clarificationType;
    }

    public boolean isCheckmark() {
      return checkmark;
    }

    public String getFaqTag() {
      return faqTag;
    }

    public String getBadgeText(boolean enabled) {
      return tradableBadge == null ? null : tradableBadge.getText(enabled);
    }

    public Drawable getIcon(Context context) {
      return IconResolver.resolve(context, getIconName(context));
    }

    public boolean hasTradableBadge() {
      return tradableBadge != null;
    }

    public boolean isHiddenFromBar() {
      return hideFromBar;
    }

    public String getIconName(Context context) {
      // A single icon name wins over the theme pair. Otherwise the dark or light name is picked by
      // the current theme, and it is null if the descriptor omitted it.
      return icon != null ? icon : (ThemeUtil.isDarkTheme(context) ? iconDark : iconLight);
    }
  }
}
