/*
 * Static factories for the app's dialogs: feature intro, message, confirmation, splash, prompt,
 * accept, agreement, HTML, TWS and disclaimer. They build on ConfirmDialog, OkCancelDialog,
 * TableLayoutRegistry, a plain Dialog or an AlertDialog inflated from a layout, and they wire
 * buttons to Runnables supplied by the caller. Prompt-style dialogs close themselves through
 * Activity.removeDialog with an id, so that id must match the one the activity used to create the
 * dialog. The accept paths of the accept and HTML dialogs set the switching-account flag on
 * ConnectionController before posting the caller's action to the UI thread.
 */
package app.alerts2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import callbacks.AlertCallback;

import control.AllowedFeatures;
import control.ConnectionController;

import app.resources2.ResourceStrings;

import navigation2.AssoAuthenticator;

import resources.AnimationResIds;
import resources.DimenRes;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ThemeIds;
import resources.ViewIds;

import strings.AppStrings;

import text.StringUtils;

import ui.dialog.ConfirmDialog;
import ui.dialog.OkCancelDialog;
import ui.dialog.TableLayoutRegistry;

import utils.Logger2;

import java.util.Map;

public abstract class Dialogs {
    /**
     * Returns true only when partition info has not been seen, the disabled check is false, and
     * the subscription manager or server events are enabled. For example, unseen info, not
     * disabled and only server events enabled gives true.
     */
    public static boolean isFeatureIntroNeeded() {
        boolean partitionInfoSeen = AppConfig.instance.isPartitionInfoSeen();
        boolean subscriptionsEnabled = ConnectionController.getInstance().getSubscriptionManager().isEnabled();
        boolean serverEventsEnabled = ConnectionController.getInstance().getServerEventsInstance().isEnabled();
        boolean disabled = Logger2.equalsIgnoreCase("FALSE", Boolean.toString(true));
        return !partitionInfoSeen && !disabled && (subscriptionsEnabled || serverEventsEnabled);
    }

    public static ConfirmDialog createMessageDialog(
            final Activity activity, final int dialogId, String apiMessage, final Runnable onOkAction) {
        ConfirmDialog ad = new ConfirmDialog(activity, dialogId);
        // A non-empty API message is placed in the messageWithDetails template; an empty or null
        // one falls back to the default message.
        String runtimeMessage = StringUtils.isNotEmpty(apiMessage) ? ResourceStrings.formatString(StringIds.messageWithDetails, apiMessage) : ResourceStrings.getString(StringIds.messageDefault);
        ad.setMessage(runtimeMessage);
        // The same onOkAction is attached to the OK-labelled negative button and set as the
        // dialog's ok action, so either path runs it.
        ad.setNegativeButton(ResourceStrings.getString(StringIds.ok), onOkAction);
        ad.setOkAction(onOkAction);
        return ad;
    }

    public interface FeatureIntroHost {
        boolean allowFeatureIntro();

        void checkFeatureIntro();

        Activity activity();
    }

    public static Dialog createFeatureIntroDialog(final FeatureIntroHost host) {
        // Uses id 101 and overrides the layout so that the primary and secondary buttons looked up
        // below exist in the content view.
        final ConfirmDialog dialog = new ConfirmDialog(host.activity(), 101, false, false, ResourceStrings.getString(StringIds.featureIntroTitle)) {
            @Override
            public int getLayoutId() {
                return LayoutIds.confirmDialog;
            }
        };
        dialog.setIcon(null);
        dialog.setCancelable(true);
        dialog.setDetailText(ResourceStrings.getString(StringIds.featureIntroDetails));
        dialog.setMessage(ResourceStrings.getString(StringIds.featureIntroMessage));
        Button b1 = (Button) dialog.getContentView().findViewById(ViewIds.primaryButton);
        b1.setText(ResourceStrings.getString(StringIds.featureIntroAction));
        // The primary button dismisses the dialog and opens the complete-application SSO flow; the
        // secondary button only dismisses. Both dismissals reach the dismiss listener below.
        b1.setOnClickListener(btn -> dismissAndOpen(dialog, host, btn));
        Button b2 = (Button) dialog.getContentView().findViewById(ViewIds.secondaryButton);
        b2.setText(ResourceStrings.getString(StringIds.dismissLabel));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only the right padding of the button panel is set, to the buttonPanelPadding dimension.
        dialog.getContentView().findViewById(ViewIds.buttonPanel).setPadding(0, 0, ResourceStrings.getDimension(DimenRes.buttonPanelPadding), 0);
        // Does nothing once the activity is destroyed or finishing. Otherwise, when the controller
        // is authorized, it sets the RoSwitchPending flag and asks the host to check the feature
        // intro again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (host.activity().isDestroyed() || host.activity().isFinishing()) {
                    return;
                }

                ConnectionController controller = ConnectionController.getInstance();
                if (controller.isAuthorizedFlag()) {
                    controller.setRoSwitchPending(true);
                    host.checkFeatureIntro();
                }
            }
        });

        return dialog;
    }


    /**
     * Dismissing first triggers the dismiss listener set in createFeatureIntroDialog; the SSO flow
     * is then opened from the host's activity.
     */
    private static void dismissAndOpen(ConfirmDialog dialog, FeatureIntroHost host, View v) {
        dialog.dismiss();
        AssoAuthenticator.openCompleteApplicationSso(host.activity());
    }

    /**
     * Creates confirmation dialog which shows the supplied message.
     */
    public static Dialog fractionsAlert(final Activity activity, final Runnable onYes, final Runnable onNo, String message) {
        // Uses id 164 with OK and Cancel labels; onYes and onNo are passed to OkCancelDialog as
        // they are.
        OkCancelDialog dialog = new OkCancelDialog(activity, 164, onYes, onNo,
                ResourceStrings.getString(StringIds.ok), ResourceStrings.getString(StringIds.cancel));
        dialog.setMessage(message);
        return dialog;
    }

    public static Dialog createSplashDialog(final Activity activity) {
        String destName = ResourceStrings.getString(StringIds.splashTitle);
        String destDesc = ResourceStrings.getString(StringIds.splashDescription);
        Drawable featureDrawable = ResourceStrings.getDrawable(DrawableIds.splashIcon);
        // Auto-mirroring lets the icon flip in right-to-left layouts.
        featureDrawable.setAutoMirrored(true);

        String switchAccount = ResourceStrings.getString(StringIds.splashAction);
        TableLayoutRegistry splash = new TableLayoutRegistry(activity, destName, destDesc, switchAccount, featureDrawable, null, null);
        // The icon gets the splash animation loaded with this activity as context.
        splash.setIconAnimation(AnimationUtils.loadAnimation(activity, AnimationResIds.splashAnimation));
        return splash;
    }

    public static Dialog createPromptDialog(final Activity activity, final Runnable okRunnable, final Runnable cancelRunnable, boolean showCancelButton, final int dialogType, String htmlMessage, String title, int layoutId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Inflating with a null parent leaves the view unattached until the builder's setView puts
        // it into the dialog.
        View rootView = inflater.inflate(layoutId, null);
        final Dialog dialog = builder.setView(rootView).setTitle(title).setCancelable(true).create();

        // The header stub is optional in the layout. When it is present, it is inflated with the
        // impact header in impact builds and with the standard header otherwise.
        ViewStub paperTrading = rootView.findViewById(ViewIds.headerStub);
        if (paperTrading != null) {
            paperTrading.setLayoutResource(AllowedFeatures.isImpactBuild() ? LayoutIds.promptHeaderImpact : LayoutIds.promptHeader);
            paperTrading.inflate();
        }

        // Cancelling a cancelable dialog runs cancelRunnable only when one was given.
        if (cancelRunnable != null) {
            dialog.setOnCancelListener(dialog1 -> runOnCancel(cancelRunnable, dialog1));
        }

        Button btnOK = rootView.findViewById(ViewIds.okButton);
        // OK removes the managed dialog, using dialogType as its id, and then runs okRunnable,
        // which must not be null.
        btnOK.setOnClickListener(view -> dismissAndRun(activity, dialogType, okRunnable, view));

        Button btnCancel = rootView.findViewById(ViewIds.cancelButton);
        // A hidden cancel button is set to GONE so it takes no space; a shown one removes the
        // dialog and runs cancelRunnable only if it is non-null.
        if (showCancelButton) {
            btnCancel.setOnClickListener(view -> dismissAndRunOptional(activity, dialogType, cancelRunnable, view));
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        TextView msg = rootView.findViewById(ViewIds.messageText);
        // htmlMessage is HTML and is converted to styled text before display.
        msg.setText(BaseUIUtil.htmlToSpanned(htmlMessage));
        return dialog;
    }

    public static Dialog createAcceptDialog(final Activity activity, final Runnable cancelRunnable, final Runnable acceptRunnable) {
        String settingsChangedMessage = ResourceStrings.getString(StringIds.acceptMessage);
        String runAsUser = ResourceStrings.getString(StringIds.acceptMessageDetails);
        String acceptAction = ResourceStrings.getString(StringIds.promptTitle);

        // The wrapped accept action sets the switching-account flag, then posts acceptRunnable to
        // the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConnectionController.getInstance().setSwitchingAccount(true);
                activity.runOnUiThread(acceptRunnable);
            }
        };

        // Uses id 93 with no cancel button. Message and details are joined with the platform line
        // separator, and the promptTitle string becomes the title.
        return createPromptDialog(activity, runnable, cancelRunnable, false, 93,
                settingsChangedMessage + System.lineSeparator() + runAsUser, acceptAction, LayoutIds.acceptPrompt);
    }

    /**
     * Delegates to createAgreementDialog with the same arguments in the same order.
     */
    public static Dialog quickTradeWarning(final Activity activity, final Runnable acceptRunnable, final Runnable cancelRunnable, boolean showCancelButton, final int dialogType) {
        return createAgreementDialog(activity, acceptRunnable, cancelRunnable, showCancelButton, dialogType);
    }

    public static Dialog createAgreementDialog(final Activity activity, final Runnable acceptRunnable, final Runnable cancelRunnable, boolean showCancelButton, final int dialogType) {

        String formatStart = "<html>";
        String breakTag = "<br/><br/>";
        String formatEnd = "</html>";

        // The agreement template receives five arguments: an opening html tag, three double line
        // breaks and a closing html tag.
        String agreementText = ResourceStrings.formatString(StringIds.agreementText, formatStart, breakTag, breakTag, breakTag, formatEnd);
        String acceptAction = ResourceStrings.getString(StringIds.promptTitle);
        // Accepting records the agreement and runs acceptRunnable only when user storage exists;
        // when getInstance returns null, neither happens.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PersistentStorage ps = UserPersistentStorage.getInstance();
                if (ps != null) {
                    ps.setAgreementAccepted(true);
                    acceptRunnable.run();
                }
            }
        };

        return createPromptDialog(activity, runnable, cancelRunnable, showCancelButton, dialogType,
                agreementText, acceptAction, LayoutIds.agreementPrompt);
    }

    private static void runOnCancel(Runnable cancelRunnable, DialogInterface dialog) {
        cancelRunnable.run();
    }

    /**
     * removeDialog comes before the action, so the action runs with the dialog already gone;
     * okRunnable must be non-null.
     */
    private static void dismissAndRun(Activity activity, int dialogId, Runnable okRunnable, View view) {
        activity.removeDialog(dialogId);
        okRunnable.run();

    }

    /**
     * Null-tolerant variant used by the prompt's cancel button, where cancelRunnable may be null.
     */
    private static void dismissAndRunOptional(Activity activity, int dialogId, Runnable okRunnable, View view) {
        activity.removeDialog(dialogId);
        if (okRunnable != null) {
            okRunnable.run();
        }
    }

    public static Dialog createHtmlDialog(final Activity activity, final Runnable acceptRunnable, final Runnable cancelRunnable, String negativeButton) {

        String settingsChangedMessage = ResourceStrings.getString(StringIds.htmlDialogMessage);

        // The OK path sets the switching-account flag and then posts acceptRunnable to the UI
        // thread.
        Runnable okRunnable = () -> acceptAndRunOnUi(activity, acceptRunnable);

        // Built with the HTML dialog theme and the htmlPrompt layout instead of the caller's
        // layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeIds.htmlDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View rootView = inflater.inflate(LayoutIds.htmlPrompt, null);

        final Dialog dialog = builder.setView(rootView)
                .setCancelable(true).create();

        if (cancelRunnable != null) {
            dialog.setOnCancelListener(dialog1 -> onCancelRun(cancelRunnable, dialog1));
        }

        TextView msg = rootView.findViewById(ViewIds.htmlMessageText);
        // Compact mode separates block-level elements with single line breaks.
        msg.setText(Html.fromHtml(settingsChangedMessage, Html.FROM_HTML_MODE_COMPACT));

        Button btnOK = rootView.findViewById(ViewIds.okButton);
        // Both buttons remove the dialog under the fixed id 93, so the activity must have created
        // this dialog with that id.
        btnOK.setOnClickListener(view -> dismissAndNotify(activity, 93, okRunnable, view));

        Button btnCancel = rootView.findViewById(ViewIds.cancelButton);

        // A null label keeps the cancel text defined in the layout.
        if (negativeButton != null) {
            btnCancel.setText(negativeButton);
        }
        // The cancel button is always shown and tolerates a null cancelRunnable.
        btnCancel.setOnClickListener(view -> dismissAndCancel(activity, 93, cancelRunnable, view));

        return dialog;
    }

    public static void dismissAndCancel(Activity activity, int dialogId, Runnable cancelRunnable, View view) {
        activity.removeDialog(dialogId);
        if (cancelRunnable != null) {
            cancelRunnable.run();
        }
    }

    public static void onCancelRun(Runnable cancelRunnable, DialogInterface dialog) {
        cancelRunnable.run();
    }

    /**
     * Unlike dismissAndCancel, runs okRunnable without a null check.
     */
    public static void dismissAndNotify(Activity activity, int dialogId, Runnable okRunnable, View view) {
        activity.removeDialog(dialogId);
        okRunnable.run();
    }

    public static Dialog createTwsDialog(final Activity activity, final Runnable positiveAction, final int dialogId) {
        final String disclaimer = ResourceStrings.getString(StringIds.twsDialogMessage);

        final ConfirmDialog dialog = new ConfirmDialog(activity, dialogId, false, false, ResourceStrings.getString(StringIds.twsDialogTitle)) {
            @Override
            public int getLayoutId() {
                return LayoutIds.confirmDialog;
            }

            // This override puts the caller's action on the primary button and turns the secondary
            // button into a plain dismiss. The primary action does not dismiss the dialog by
            // itself.
            @Override
            public void setNegativeButton(String name, final Runnable action) {
                Button btnCancel = (Button) getContentView().findViewById(ViewIds.primaryButton);
                btnCancel.setText(name);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action != null) {
                            action.run();
                        }
                    }
                });

                Button btnSwitch = (Button) getContentView().findViewById(ViewIds.secondaryButton);
                btnSwitch.setText(ResourceStrings.getString(StringIds.dismissLabel));
                btnSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        };

        final Runnable removeDialog = new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(dialogId);
            }
        };

        // No ok action is set; positiveAction reaches the dialog only through setNegativeButton,
        // which this subclass routes to the primary button.
        dialog.setOkAction(null);
        // The ${mobileTws} placeholder in the disclaimer string is replaced by
        // AppStrings.replacePlaceholder before display.
        dialog.setMessage(AppStrings.replacePlaceholder(disclaimer, "${mobileTws}"));
        dialog.setNegativeButton(ResourceStrings.getString(StringIds.twsDialogAction), positiveAction);
        dialog.setCancelable(true);

        // Cancelling removes the managed dialog by dialogId; the secondary button's dismiss does
        // not call removeDialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeDialog.run();
            }
        });
        return dialog;

    }

    /**
     * Delegates to createDisclaimerDialog with the same activity and id.
     */
    public static Dialog accountDeprecated(final Activity activity, final int dialogId) {
        return createDisclaimerDialog(activity, dialogId);
    }

    public static Dialog createDisclaimerDialog(final Activity activity, final int dialogId) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.disclaimerDialog);

        // Shared close path that removes the managed dialog under dialogId; cancel, the close
        // button and the create-account button all use it.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(dialogId);
            }
        };

        dialog.setOnCancelListener(onCancelListener);

        final Button createAccountButton = (Button) dialog.findViewById(ViewIds.createAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog before opening the SSO flow with the button's context.
                onCancelListener.onCancel(dialog);
                AssoAuthenticator.openCompleteApplicationSso(view.getContext());
            }
        });

        // The create-account button starts hidden. It is shown with the callback's text only when
        // that text is non-empty for its key; otherwise it stays hidden and a warning is logged.
        createAccountButton.setVisibility(View.GONE);
        ConnectionController.getInstance().addAlertListener(new AlertCallback() {
            @Override
            public void onResult(final Map map) {
                // View changes are posted through runOnUi so they happen on the UI thread,
                // whatever thread delivers the result.
                BaseTwsPlatform.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        String disclaimerText = (String) map.get("COMPLETE_IB_APPLICATION");
                        if (StringUtils.isNotEmpty(disclaimerText)) {
                            createAccountButton.setVisibility(View.VISIBLE);
                            createAccountButton.setText(disclaimerText);
                        } else {
                            Logger2.warning("PendingAccountAdapter: failed to get disclaimer text for key=" + "COMPLETE_IB_APPLICATION");
                            createAccountButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        final Button cancelButton = (Button) dialog.findViewById(ViewIds.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelListener.onCancel(dialog);
            }
        });

        // Transparent window background
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // When the decor view is measured as wide as the screen, the width is cut to 90%
                // of the system display width. For example, a 1080 px display gives 972 px.
                if (BaseUIUtil.getDisplayMetricsFor(dialog.getContext()).widthPixels == dialog.getWindow().getDecorView().getMeasuredWidth()) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(dialog.getWindow().getAttributes());
                    params.width = (int) (BaseUIUtil.getSystemDisplayMetrics().widthPixels * .9f);
                    dialog.getWindow().setAttributes(params);
                }
            }
        });

        return dialog;
    }


    /**
     * The flag is set on the calling thread before acceptRunnable is posted, so the action always
     * sees it set.
     */
    public static void acceptAndRunOnUi(final Activity activity, final Runnable acceptRunnable) {
        ConnectionController.getInstance().setSwitchingAccount(true);
        activity.runOnUiThread(acceptRunnable);
    }
}
