/*
 * Static helpers that show a user message from UserApplicationContext. A CqeMessage of the
 * pending-tasks type opens a bottom sheet, an ACCOUNT_APPROVED message opens a dialog, and
 * anything else becomes a snackbar. The snackbar's layout depends on its link text and number of
 * actions. Message and action clicks open their URLs through ConnectionClient.
 */
package atws.activity.base;

import app.bridge.ConnectionClient;

import cqe.CqeManager;
import cqe.CqeMessage;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import atws.activity.openaccount.AccountApprovedDialog;
import atws.app.R;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.component.ActionsBottomSheetFragment;
import atws.shared.ui.component.SnackBarWrapper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

import db.UserApplicationContext;

import text.StringUtils;

import java.util.List;

import utils.Logger2;

public abstract class ClientMessageDisplay {

    /**
     * True when at least one action's URL maps to the RELOGIN_LIVE mobile tool.
     */
    public static boolean hasReloginMessage(List<UserApplicationContext.ActionItem> actions) {
        List<UserApplicationContext.ActionItem> reloginActions = BaseUIUtil.filterListByPredicate(actions, action -> isReloginMobileTool(action));
        return Logger2.isNotEmpty(reloginActions);
    }

    public static boolean isReloginMobileTool(UserApplicationContext.ActionItem action) {
        MobileTool mobileTool = null;
        // A URL that fails to parse or map is logged, and mobileTool stays null, so the action
        // counts as not relogin.
        try {
            mobileTool = MobileTool.getMobileToolByURI(Uri.parse(action.getUrl()));
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return StringUtils.areEqual(mobileTool, MobileTool.RELOGIN_LIVE);
    }

    public static void onSnackBarTextClick(UserApplicationContext contextData, View view) {
        ConnectionClient.getInstance2().openLink(contextData.getUrl(), true);
    }

    public static void onActionClick(UserApplicationContext.ActionItem action, View view) {
        ConnectionClient.getInstance2().openLink(action.getUrl(), true);
    }

    public static void showActionsBottomSheet(BaseActivity activity, UserApplicationContext contextData, View view) {
        ActionsBottomSheetFragment.Companion.show(activity, contextData);
    }

    public static void showMessage(BaseActivity activity, UserApplicationContext contextData) {
        // The display rule is compared without regard to case.
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(contextData.getDisplayRule())) {
            showAccountApprovedDialog(activity, contextData);
        } else {
            showSnackBarMessage(activity, contextData);
        }
    }

    public static void showAccountApprovedDialog(BaseActivity activity, UserApplicationContext contextData) {
        FragmentManager childFragmentManager = activity.getSupportFragmentManager();
        // The rule is checked again because this method is public; with another rule it falls back
        // to the snackbar.
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(contextData.getDisplayRule())) {
            List<UserApplicationContext.ActionItem> actionButtons = contextData.getActions();
            // A null or empty action list gives 0 buttons. The first action's caption becomes the
            // first button and the second action's caption the second button. Only the first
            // action's URL is stored for the dialog. Example: with one action the second caption
            // is null and that action's URL is stored.
            int actionButtonsCount = Logger2.isEmpty(actionButtons) ? 0 : actionButtons.size();
            Bundle args = AlertDialogFragment.createFragmentBundle(
                    0,
                    null,
                    contextData.getMessage(),
                    actionButtonsCount > 0 ? actionButtons.get(0).getCaption() : null,
                    actionButtonsCount > 1 ? actionButtons.get(1).getCaption() : null
            );
            if (actionButtonsCount > 0) {
                args.putString(AccountApprovedDialog.Companion.getUrlKey(), actionButtons.get(0).getUrl());
            }

            AccountApprovedDialog dialog = new AccountApprovedDialog();
            dialog.setArguments(args);
            dialog.show(childFragmentManager, null);
        } else {
            Logger2.err("Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
            showSnackBarMessage(activity, contextData);
        }
    }

    public static void showSnackBarMessage(BaseActivity activity, UserApplicationContext contextData) {
        // The snackbar shows a single action when there are no actions, or when there is exactly
        // one action and no link text. The text sits on one line when there are no actions or the
        // first caption has no space, and only when there is no link text. Example: no link and
        // one action captioned "OK" gives single action and one line. Adding link text to that
        // same case gives neither, so a show-all control appears instead.
        boolean shouldShowLinkText = StringUtils.isNotEmpty(contextData.getLinkText());
        boolean shouldShowSingleAction = contextData.getActions().size() == 0 || (!shouldShowLinkText && contextData.getActions().size() == 1);
        boolean shouldShowTextInOneLine = contextData.getActions().size() == 0 || contextData.getActions().get(0).getCaption().split(" ").length == 1;
        shouldShowTextInOneLine = shouldShowTextInOneLine && !shouldShowLinkText;

        // -2: shown until dismissed
        int snackBarDuration = hasReloginMessage(contextData.getActions()) ? -2 : SnackBarWrapper.DEFAULT_DURATION;
        SnackBarWrapper snackBarWrapper = SnackBarWrapper.create(activity.snackBarView(), snackBarDuration, shouldShowSingleAction, shouldShowTextInOneLine);

        Spanned span = Html.fromHtml(contextData.getMessage());
        final SpannableString spannableString = new SpannableString(span);
        spannableString.setSpan(new RelativeSizeSpan(0.9f), span.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        snackBarWrapper.setText(spannableString);

        // The message text is clickable only when the context carries a URL.
        if (StringUtils.isNotEmpty(contextData.getUrl())) {
            TextView snackBarText = snackBarWrapper.getView().findViewById(R.id.snackbar_text);
            snackBarText.setOnClickListener(view -> onSnackBarTextClick(contextData, view));
        }

        if (shouldShowLinkText) {
            snackBarWrapper.showLink(true, contextData.getLinkText());
        }

        // A single action becomes a snackbar button; with zero actions there is no button.
        // Otherwise all actions go behind a control that opens the actions bottom sheet.
        if (contextData.getActions().size() > 0 && shouldShowSingleAction) {
            UserApplicationContext.ActionItem action = contextData.getActions().get(0);
            snackBarWrapper.setAction(action.getCaption(), view -> onActionClick(action, view));
        } else if (!shouldShowSingleAction) {
            snackBarWrapper.setShowAllActions(view -> showActionsBottomSheet(activity, contextData, view));
        }
        snackBarWrapper.show();
    }

    public static void showCqeOrMessage(BaseActivity activity, UserApplicationContext userApplicationContext) {
        FragmentManager childFragmentManager = activity.getSupportFragmentManager();

        // A CqeMessage of any type other than pending_portal_tasks is not shown. When the sheet is
        // shown, pending CQE state is cleared and the shown time is saved if user storage exists.
        if (userApplicationContext instanceof CqeMessage) {
            CqeMessage message = (CqeMessage) userApplicationContext;

            if (StringUtils.areEqualStrings("pending_portal_tasks", message.getType())) {
                Bundle args = new Bundle();
                args.putString("cqe.url", message.getUrl());
                args.putString("cqe.message", message.getMessage());
                args.putString("cqe.linkcaption", message.getButtonText());

                CqePendingTasksBottomSheetFragment dialog = new CqePendingTasksBottomSheetFragment();
                dialog.setArguments(args);
                dialog.show(childFragmentManager, null);

                CqeManager.getInstance().clearPending();
                PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
                if (persistentStorage != null) {
                    persistentStorage.setPendingTasksShownTime(System.currentTimeMillis());
                }
            }
        } else {
            showMessage(activity, userApplicationContext);
        }
    }
}
