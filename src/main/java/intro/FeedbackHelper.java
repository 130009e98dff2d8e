/*
 * Decides when user feedback is offered and opens it. isFeedbackEnabled needs the
 * rating-solicitation feature, a non-debug build and the login intents' portfolio route.
 * openFeedback delegates to openFeedbackWithSubject. That method sends "userVoice" to
 * NavigationHub's feedback intent and stops on impact builds. Otherwise it opens the FEEDBACK
 * request through browser SSO and logs the action only when the open succeeds.
 */
package intro;

import android.content.Context;

import androidx.appcompat.app.k_2;

import atws.shared.app.BaseClient;

import control.AllowedFeatures;
import control.ConnectionController;

import fyi.FyiDataService;

import notify.LoggingMessage;

import ssoserver.ServerRequest;

import text.StringUtils;

import app.navigation.NavigationHub;

import atws.shared.intro.FyiIntroController;

import navigation2.AssoAuthenticator;

import mapping.IndexMapper;

public abstract class FeedbackHelper {

    public static boolean isFeedbackEnabled() {
        return ConnectionController.getInstance().getFeatures().isRatingSolicitationEnabled() && !ConnectionController.isDebugBuild() && NavigationHub.getLoginIntents().getPortfolioRoute();
    }

    /**
     * Example: ("USER_FEEDBACK", "FEEDBACK") gives "USER_FEEDBACK: action - FEEDBACK".
     */
    public static String formatAction(String action, String message) {
        return action + ": action" + " - " + message;
    }

    public static void showRatingsSolicitation(long triggerTime, final AndroidIntroDescriptor descriptor) {
        final FyiDataService fyiDataService = BaseClient.getInstance().getFyiHandler();
        // Without an FYI handler, nothing is removed or scheduled.
        if (fyiDataService != null) {
            final FyiIntroController controller = (FyiIntroController) fyiDataService.getIntroController();
            final String introName = AndroidIntroDescriptor.ensureAndroidSuffix("Mobile_Ratings_Solicitation");
            controller.removeMatching(new IndexMapper() {
                @Override
                public Object map(Object value) {
                    k_2.a(value);
                    return matches(null);
                }

                public Boolean matches(AndroidIntroDescriptor intro) {
                    throw null;
                }
            });
        }
    }

    public static void showRatingsInSixMonths(AndroidIntroDescriptor descriptor) {
        // 15552000000 ms is 180 days of 86,400,000 ms each.
        showRatingsSolicitation(System.currentTimeMillis() + 15552000000L, descriptor);
    }

    public static void logFeedbackAction(String message) {
        ConnectionController.getInstance().sendLog(formatAction("USER_FEEDBACK", message), LoggingMessage.Severity.INFO);
    }

    public static void openFeedback(Context ctx) {
        openFeedbackWithSubject(ctx, null, null);
    }

    public static void openFeedbackWithSubject(Context ctx, String serverUrl, String subject) {
        if (StringUtils.areEqual(serverUrl, "userVoice")) {
            ctx.startActivity(NavigationHub.getInstance().createFeedbackIntent(ctx));
            return;
        }

        if (AllowedFeatures.isImpactBuild()) return;

        ServerRequest request = ServerRequest.FEEDBACK;
        // The subject is set on the same FEEDBACK object that is passed to openSsoByBrowserType.
        request.setSubject(subject);
        boolean result = AssoAuthenticator.openSsoByBrowserType(ctx, ServerRequest.FEEDBACK);
        if (result) {
            logFeedbackAction("FEEDBACK");
        }
    }
}
