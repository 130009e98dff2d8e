/*
 * Builds and starts intents that show FAQ pages inside the app's web-app activity, and binds views
 * so that a tap opens such a page. The base tag URL is taken first from the AppConfig base URL
 * stored under "faq", which LinksUtils.requestRestApiLinks fills. If that is empty, it comes from
 * misc URL storage, and after that from a fixed fallback. The tag, title and optional category
 * list travel beside the URL in WebAppParams. Click binding runs setFaqClickListener,
 * setFaqClickListenerWithIcon, setFaqClickListenerWithResId and then setClickListenerIf. A tap
 * runs openFaqOnClick, openFaqInActivity, startFaqActivity and then createFaqIntentWithOptions.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.resources2.ResourceStrings;

import app.navigation.NavigationHub;

import text.StringUtils;

import utils.Logger2;

public abstract class FaqUtils {
    /**
     * Shared filter for setClickListenerIf; through isNotClientAm it ignores its argument and is
     * true only outside debug builds.
     */
    public static final Predicate clientAmFilter = o -> isNotClientAm(o);

    /**
     * Picks the FX conversion FAQ tag: one tag for global-trader builds, another for every other
     * build.
     */
    public static String getFxConvTag() {
        return AllowedFeatures.isGlobalTrader() ?  "globaltrader_fxconv" :  "fxconv_impact";
    }

    /**
     * Resolution order is the AppConfig "faq" base URL, then the stored misc FAQ URL, then the
     * fixed fallback; orFallback logs a warning when the fallback is used.
     */
    public static String getFaqTagUrl() {
        String s = AppConfig.instance.getBaseUrl("faq");
        if (StringUtils.isEmpty(s)) {
            s = LinksUtils.orFallback(
                    MiscUrlStorage.getFaqUrl(),
                    "https://www.broker.example/portal.proxy/v1/portal/faq/tag/"
            );
        }
        return s;
    }

    /**
     * Sets a click listener on the view that opens the FAQ page for the given tag.
     */
    public static void setFaqClickListener(View view, String faqTag) {
        setFaqClickListenerWithIcon(view, faqTag, null);
    }

    public static void setFaqClickListenerWithIcon(View view, String faqTag, Integer faqResourceId) {
        setFaqClickListenerWithResId(view, faqTag, faqResourceId, false);
    }

    public static void openFaqWithResId(String faqTag, int titleResId) {
        // A resource id of 0 means no title, so null is passed instead of looking up a string.
        openFaq(faqTag, titleResId == 0 ? null : ResourceStrings.getString(titleResId));
    }

    /** With the title as a string resource; 0 is no title. */
    public static void openFaq(String faqTag, int titleResId) {
        openFaqWithResId(faqTag, titleResId);
    }

    public static void openFaq(String faqTag, String title) {
        openFaqInActivity(faqTag, title, false);
    }

    /**
     * Uses whatever activity NavigationHub reports as current; when there is none, nothing opens
     * and only a warning is logged.
     */
    public static void openFaqInActivity(String faqTag, String title, boolean openNewTask) {
        Activity activity = NavigationHub.getCurrentActivity();

        if (activity != null) {
          startFaqActivity(activity, faqTag, title, openNewTask);
        } else {
            Logger2.warn("LinksUtils.openFAQ Failed to open FAQ page '" + faqTag + "' due absent activity");
        }
    }

    public static void startFaqActivity(Context context, String faqTag, String title, boolean openNewTask) {
        context.startActivity(createFaqIntentWithOptions(context, faqTag, title, null, openNewTask));
    }

    /**
     * Unlike the FAQ intent, this one carries a full URL plus optional extra params, and it sets
     * no tag or transparency extra.
     */
    public static Intent createWebAppIntent(Context context, String url, String title, List<String> categoryList, Map<String, String> additionalParams) {
        final Intent intent = new Intent(context, NavigationHub.getLaunchIntents().getWebAppActivity());
        return intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().withUrl(url).withTitle(title).withList(categoryList).withParams(additionalParams));
    }

    public static Intent createFaqIntent(Context context, String faqTag, String title, List<String> categoryList) {
        return createFaqIntentWithOptions(context, faqTag, title, categoryList, false);
    }

    public static Intent createFaqIntentWithOptions(Context context, String faqTag, String title, List<String> categoryList, boolean openNewTask) {
        String tagFaqUrl = FaqUtils.getFaqTagUrl();
        // An empty tag URL yields no intent: a warning is logged and null is returned.
        if (StringUtils.isNotEmpty(tagFaqUrl)) {
            final Intent intent = new Intent(context, NavigationHub.getLaunchIntents().getWebAppActivity());
            return intent.putExtra("atws.activity.webapp.url.data",
                    new WebAppParams().withUrl(tagFaqUrl).withTag(faqTag).withTitle(title).withList(categoryList)).putExtra("atws.activity.transparent", openNewTask);
        } else {
            Logger2.warn(String.format("'%s' misc url is missing using! Couldn't open FAQ page for '%s' tag.", "faq_tag", faqTag));
        }
        return null;
    }

    public static void setClickListenerIf(final View view, final Predicate visibilityFilter, View.OnClickListener l) {
        if (view != null) {
            // The filter is tested with null, so only its own logic decides. A false result hides
            // the view with gone and sets no listener.
            if (visibilityFilter.test(null)) {
                view.setOnClickListener(l);
            } else {
                BaseUIUtil.setVisibleOrGone(view, false);
            }
        }
    }

    public static boolean isNotClientAm(Object o) {
        return !ConnectionController.isDebugBuild();
    }

    public static void setFaqClickListenerWithResId(final View view, final String faqTag, final Integer faqResourceId, final boolean openNewTask) {
        // The lambda captures the tag, the title resource id and the flag, so the title string is
        // resolved at click time rather than at binding.
        setClickListenerIf(view, clientAmFilter, v -> openFaqOnClick(faqTag, faqResourceId, openNewTask, v));
    }

    public static void bindFaqClick(View view, String faqTag, Integer faqResourceId, boolean openNewTask) {
        setFaqClickListenerWithResId(view, faqTag, faqResourceId, openNewTask);
    }

    public static void openFaqOnClick(String faqTag, Integer faqResourceId, boolean openNewTask, View view) {
         // A null resource id gives a null title; otherwise the string comes from ResourceStrings.
         final String title = faqResourceId != null ? ResourceStrings.getString(faqResourceId) : null;
         openFaqInActivity(faqTag, title, openNewTask);
    }
}
