/*
 * Parses a theme JSON document into two maps of color styles, one for the light theme and one for
 * the dark theme, keyed by style id. getColorStyle reads from whichever map matches the context's
 * current theme. initialize builds the shared instance and logs any parse failure instead of
 * throwing it, so after bad JSON getInstance returns whatever instance was there before, or null.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import atws.shared.util.ThemeUtil;

import text.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

public class ThemeColors {

  public static ThemeColors instance;
  public final Map<String, ColorStyle> lightColors = new HashMap<>();
  public final Map<String, ColorStyle> darkColors = new HashMap<>();

  public ThemeColors(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    // A "themes" array is required. Entries whose ID is neither light nor dark (case ignored) are
    // skipped, and a second entry with the same ID adds to or overwrites the same map.
    JSONArray jsonColors = jsonObject.getJSONArray("themes");
    for (int i = 0; i < jsonColors.length(); i++) {
      JSONObject themeJson = jsonColors.getJSONObject(i);
      if ("light".equalsIgnoreCase(themeJson.optString("ID"))) {
        parseColorStyles(themeJson.optJSONArray("D"), lightColors);
      } else if ("dark".equalsIgnoreCase(themeJson.optString("ID"))) {
        parseColorStyles(themeJson.optJSONArray("D"), darkColors);
      }
    }
  }

  public static void initialize(String json) {
    try {
      instance = new ThemeColors(json);
    } catch (Throwable e) {
      Logger2.logException("QuoteInfoPermissionDescriptor.initialize failed", e);
    }
  }

  public static ThemeColors getInstance() {
    return instance;
  }

  /**
   * Returns null when the id is absent from the chosen theme's map.
   */
  public ColorStyle getColorStyle(String id, Context ctx) {
    //noinspection ConstantConditions
    Map<String, ColorStyle> map = ThemeUtil.isDarkTheme(ctx) ? darkColors : lightColors;
    return map.get(id);
  }

  /**
   * A null array adds nothing, entries without an ID are skipped, and a repeated ID keeps the last
   * style.
   */
  public final void parseColorStyles(JSONArray array, Map<String, ColorStyle> map) throws JSONException {
    if (array != null) {
      for (int j = 0; j < array.length(); j++) {
        JSONObject json0 = array.getJSONObject(j);
        if (json0.has("ID")) {
          map.put(json0.getString("ID"), new ColorStyle(json0));
        }
      }
    }
  }

  static public class ColorStyle {
    public Integer foreground;
    public Integer background;
    public Integer border;

    /**
     * Each color stays null when its key is missing or empty. Color.parseColor throws
     * IllegalArgumentException on text it cannot parse; that exception leaves the ThemeColors
     * constructor and is logged by initialize.
     */
    public ColorStyle(JSONObject jsonObject) {
      String fgS = jsonObject.optString("fg");
      String bgS = jsonObject.optString("bg");
      String brdS = jsonObject.optString("border");

      if (StringUtils.isNotEmpty(fgS)) {
        foreground = Color.parseColor(fgS);
      }
      if (StringUtils.isNotEmpty(bgS)) {
        background = Color.parseColor(bgS);
      }
      if (StringUtils.isNotEmpty(brdS)) {
        border = Color.parseColor(brdS);
      }

    }

    public Integer getBackground() {
      return background;
    }

    public Integer getBorder() {
      return border;
    }

    public Integer getForeground() {
      return foreground;
    }
  }
}
