/*
 * Shows which exchanges a BBO value refers to, using a code-to-name map that the connection
 * controller caches under an exchange key. show2 first checks that there is something to show and
 * toasts an unavailable message if not. Otherwise it opens the dialog through the activity's
 * managed dialog id 123, with both keys in a bundle. The constructor reads the keys back, builds
 * the text with buildExchangeText and fills the text view. Pressing OK, or ending up with empty
 * text, removes dialog 123 from the owner activity.
 */
package options;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import atws.shared.app.ActivityAwareDialog;

import control.ConnectionController;

import resources.DimenIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.Map;

import utils.Logger2;

import app.resources2.ResourceStrings;

public class BboExchangesDialog extends ActivityAwareDialog {
  
  public static final String unavailableMessage = ResourceStrings.getString(StringIds.bbo_data_unavailable); 

  public final Activity ownerActivity;
  public final String exchangeKey;
  
  public static BboExchangesDialog create(Activity activity, Bundle bundle) {
    return new BboExchangesDialog(activity, bundle);
  }

  public BboExchangesDialog(Activity activity, Bundle bundle) {
    super(activity, getDialogThemeId(activity));
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.ownerActivity = activity;
    setView(getLayoutInflater().inflate(LayoutIds.bbo_exchanges_dialog, null));
    // A null bundle leaves both keys null, which makes buildExchangeText return null and the
    // dialog close at once.
    exchangeKey = bundle != null ? bundle.getString("bbo_exchange_key") : null;
    final String buildExchangeText = buildExchangeText(exchangeKey, bundle != null ? bundle.getString("value_key") : null);
    if (StringUtils.isEmpty(buildExchangeText)) {
      // cancel here removes dialog 123 from the owner activity; the return skips the rest of the
      // setup.
      cancel();
      return;
    }
    TextView tv = (TextView) findViewById(ViewIds.bbo_exchanges_text);
    tv.setText(buildExchangeText);
    setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(StringIds.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        cancel();
      }
    });
  }

  /**
   * Matches each cached code by substring against val and joins the matches as name(code),
   * separated by commas, in the map's iteration order. Example: codes {NYSE: New York, ARCA: Arca}
   * and val "NYSE ARCA" give "New York(NYSE), Arca(ARCA)" in either order. Returns null when val
   * is empty or there is no cached map, and an empty string when no code occurs in val.
   */
  public static String buildExchangeText(String exchangeKey, String val) {
    Map<String,String> values = StringUtils.isNotEmpty(exchangeKey) ? ConnectionController.getInstance().getCachedLinks(exchangeKey) : null;
    if (StringUtils.isEmpty(val) || values == null || values.isEmpty()) {
      Logger2.warning(String.format("BBOExchangesDialog: forcing to close since %s ", StringUtils.isEmpty(exchangeKey) ? "no 'bbo_exchange_key' value" : " no BBO data"));
      return null;
    }
    StringBuilder descriptions = new StringBuilder();
    for (Map.Entry<String, String> e : values.entrySet()) {
      final String code = e.getKey();
      final String fullName = e.getValue();
      if (val.contains(code)) {
        if (descriptions.length() > 0) {
          descriptions.append(", ");
        }
        descriptions.append(fullName.toString()).append("(").append(code).append(")");
      }
    }
    return descriptions.toString();
  }

  public static int getDialogThemeId(Activity context) {
    TypedValue a = new TypedValue();
    // resourceId stays 0 if the attribute does not resolve.
    context.getTheme().resolveAttribute(DimenIds.dialog_theme, a, true);
    return a.resourceId;
  }
  
  public static void show2(Activity a, String exchangeKey, String value) {
    if (a == null) {
      Logger2.warning("No activity to show BBO Exchanges dialog");
      return;
    }
    Map<String,String> values = ConnectionController.getInstance().getCachedLinks(exchangeKey);
    // The empty-string check catches the case where cached codes exist but none occurs in value,
    // so no dialog opens with blank text.
    if (!StringUtils.isNotEmpty(value) || values == null || values.isEmpty() || "".equals(buildExchangeText(exchangeKey, value))) {
      Toast.makeText(a, unavailableMessage, Toast.LENGTH_LONG).show();
      return;
    }
    Bundle dialogArgs = new Bundle();
    dialogArgs.putString("bbo_exchange_key", exchangeKey);
    dialogArgs.putString("value_key", value);
    // 123 must match the id that cancel removes.
    a.showDialog(123, dialogArgs);
  }

  @Override
  public void cancel() {
    ownerActivity.removeDialog(123);
  }
}
