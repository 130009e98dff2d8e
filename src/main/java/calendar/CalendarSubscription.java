/*
 * Backs a calendar web page. It builds the page's start command through an inner init logic and
 * handles page messages that add alerts or calendar events, toggle filters or set the title. It
 * keeps the filter flag and title that navigation and the fragment read back. Toasts and
 * navigation refreshes go through post, and calendar export goes through postToActivity, rather
 * than running inline. clearState resets the filter flag and schedules a navigation refresh.
 */
package calendar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import account.Account;

import app.alerts2.ConditionGroup;
import app.alerts2.ParcelableEntry;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.activity.calendar.CalendarFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.alerts.Alert.AlertCondition;
import app.alerts.PnlType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.navigation.NavigationHub;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.DateUtils2;

import melneno.RestWebAppType;
import melneno.WebAppUrlHolder;

public class CalendarSubscription extends RestWebAppSubscription {

  /**
   * Set by "showFilters" messages and reset by clearState.
   */
  public boolean m_filtersShown = false;

  /**
   * Last title from a "setTitle" message; null until one is stored.
   */
  public String m_title = null;

  public CalendarSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initLogic) {
    super(key, initLogic);
  }

  /**
   * Inner class, so each instance is bound to its subscription and reads that subscription's
   * current account.
   */
  public class CalendarUrlLogic extends RestWebAppInitLogic {
    public CalendarUrlLogic(WebAppParams tp) {
      super(CalendarSubscription.this, RestWebAppType.CALENDAR, tp);
    }

    @Override
    public Account getAccount() {
      return currentAccount();
    }

    @Override
    public boolean isSnapshotAllowed() {
      return true;
    }
    
    @Override
    public WebAppUrlHolder buildCommand(boolean aAllowIBANOnlyCommand) {
      // Calendar always starts without the account context
      return super.buildCommand(true);
    }
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    return new CalendarUrlLogic(getRawInitData());
  }

  @Override
  public WebAppParams getRawInitData() {
    WebAppParams params = super.getRawInitData();
    // Fails with NullPointerException when no params exist, so createUrlLogic and hasConid never
    // work on null.
    Objects.requireNonNull(params);
    return params;
  }

  public boolean isFiltersShown() {
    return m_filtersShown;
  }

  public boolean hasConid() {
    return StringUtils.isNotEmpty(getRawInitData().getConid());
  }

  public final void refreshNavigation() {
    Activity activity = activity();
    // Both checks run independently; a null activity matches neither and nothing is refreshed.
    if (activity instanceof BaseSingleFragmentActivity) {
      ((BaseSingleFragmentActivity) activity).refreshToolbar();
    }
    if (activity instanceof RootContainerActivity) {
      ((RootContainerActivity) activity).refreshBottomNavMenu();
    }
  }

  public final void showToast(String message) {
    Activity activity = activity();
    if (activity != null) {
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
  }

  public final void scheduleNavigationRefresh() {
    post(this::refreshNavigation);
  }

  @Override
  public void onAttachActivity(BaseActivity fragmentHost) {
    // Navigation roots get the full menu instead of the parent attach; hosts that are not
    // NavigationRootHost get neither, so super is not called for them.
    if (fragmentHost instanceof NavigationRootHost) {
      if (((NavigationRootHost) fragmentHost).isNavigationRoot()) {
        NavigationMenuHandler.handleFullAuthMenu(fragmentHost, fragmentHost.navigationDrawer());
      } else {
        super.onAttachActivity(fragmentHost);
      }
    }
  }

  public final void showToastAsync(String message) {
    post(() -> showToast(message));
  }

  public final void startAlertActivity(String title, String text, String when) {

    Activity activity = activity();
    if (activity != null) {

      // The alert condition uses the unrealized PnL type with operator ">=" and the formatted time
      // string as its value.
      AlertCondition alertCondition = new AlertCondition();
      alertCondition.setType(PnlType.UNREALIZED.getId());
      alertCondition.setOperator(">=");
      alertCondition.setValue(when);
      alertCondition.setMode("n");

      ArrayList<ParcelableEntry> conditions = new ArrayList<>();
      conditions.add(new ParcelableEntry(alertCondition));

      ConditionGroup ag = new ConditionGroup(
          title, text, conditions, true, null, false);

      // The condition group travels as an extra, and the transparent flag is set alongside it.
      Intent intent = new Intent(activity, NavigationHub.getLaunchIntents().getReplayIntents());
      intent.putExtra("atws.activity.alerts.AlertData", ag);
      intent.putExtra("atws.activity.transparent", true);
      activity.startActivity(intent);
    } else {
      logger().err(".startAlertEntry failed. Activity is null");
    }
  }

  public String getTitle() {
    return m_title;
  }

  @Override
  public void clearState() {
    super.clearState();
    m_filtersShown = false;
    // The reset flag only shows in the toolbar once the posted refresh runs.
    scheduleNavigationRefresh();
  }

  @Override
  public String loggerName() {
    return "CalendarFragmentSubscription";
  }

  @Override
  public boolean isDataReady() {
    // Data counts as ready only once the page has loaded as well as the parent reports ready.
    return isPageLoaded() && super.isDataReady();
  }

  @Override
  public String processCustomSentData(JSONObject mainData, String action) throws JSONException {

    // Actions the parent handles return null here without reaching the switch or the parent's own
    // processing below.
    if (isHandledByParent(action)) {
      return null;
    }

    // "data" is required; getJSONObject throws JSONException when it is absent.
    JSONObject data = mainData.getJSONObject("data");

    switch (action) {
      case "addEvent":
        String eventType = data.optString("type");
        String text = data.optString("notes");
        String title = data.optString("title");
        long timestampSeconds = data.optLong("time");
        // The page sends seconds, e.g. 1700000000 becomes 1700000000000 ms. A missing time reads
        // as 0 through optLong and is rejected by the checks below.
        long when = timestampSeconds * 1000;
        if ("alert".equals(eventType)) {
          if (timestampSeconds > 0) {
            startAlertActivity(title, text, DateUtils2.formatTimestampMillis(when));
          } else {
            logger().err(".preProcessCustomSentData can't create alert. Time data is absent");
            showToastAsync(ResourceStrings.getString(R.string.ALERT_CREATION_FAILED));
          }
        } else if ("calendar".equals(eventType)) {
          if (timestampSeconds > 0) {
            WebDrivenHost activity = webDrivenHost();
            // A host that is not a CalendarExporter gets no export and no error toast.
            if (activity instanceof CalendarExporter) {
              postToActivity(() -> exportCalendarEvent(activity, title, text, when));
            }
          } else {
            logger().err(".preProcessCustomSentData can't create calendar event. Time data is absent");
            showToastAsync(ResourceStrings.getString(R.string.CALENDAR_EXPORT_FAILED));
          }
        }
        break;
      case "showFilters":
        // A missing flag reads as false, hiding the filters.
        m_filtersShown = data.optBoolean("showFilters");
        scheduleNavigationRefresh();
        break;
      case "setTitle":
        ActivityHost host = getFragment();
        // If the fragment is not a CalendarFragment the title is not stored at all.
        if (host instanceof CalendarFragment) {
          String newTitle = data.optString("title");
          String currentTitle = m_title;
          // The fragment is told only when the title changes; the first message always counts,
          // since m_title starts as null.
          if (currentTitle == null || !currentTitle.equals(newTitle)) {
            m_title = newTitle;
            ((CalendarFragment) host).updateTitle();
          }
        }
        break;
    }

    // Every action not handled by the parent, matched or not, ends with the parent's processing,
    // whose result is returned.
    return super.processCustomSentData(mainData, action);
  }

  /**
   * The cast throws ClassCastException for a host that is not a CalendarExporter;
   * processCustomSentData checks the type before posting this call.
   */
  public static void exportCalendarEvent(WebDrivenHost activity, String title, String text, long when) {
    ((CalendarExporter) activity).exportToCalendar(title, text, when);
  }

}
