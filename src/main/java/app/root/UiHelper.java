/*
 * Static helpers shared by the app's screens for menus, dialogs, keyboard, visibility, messages
 * and logout-aware finishing. The add…Config methods append entries to a caller's page-config list
 * only when a subscription or feature check passes, and each entry carries a Runnable that opens a
 * screen or toggles a setting. createInputDialog wires an AlertDialog's button, Enter key, IME
 * action, show and dismiss hooks to submitInput, showKeyboard and hideKeyboard, and the public
 * onInput… methods carry the same steps as separate entry points. allowedToShow and forceFinish
 * both read AutoLogoutMgr's other-logout state, so they behave differently while a logout is
 * returning the user to login.
 */
package app.root;

import app.bridge.TwsPlatformImpl;

import account.Account;
import account.AccountSelectionListener;
import account.AccountStatus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.image.StartupActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;
import atws.shared.util.StringValidator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.AppType;
import control.ConnectionController;

import ui.dialog.SingleButtonDialog;

import app.navigation.DialogFactory;

import app.resources2.ResourceStrings;

import text.Logger;
import text.StringUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.Logger2;

public abstract class UiHelper extends BaseUIUtil {

    /** Debug switch: allowedToShow logs each screen it is asked about. */
    public static volatile boolean s_simulateCollapseAll;

    /** Shows the soft keyboard for the focused view under the given one (or for that view). */
    public static void showKeyboard(final View view) {
        // findFocus is asked for twice; when nothing under the view holds focus, the view itself
        // receives the keyboard request.
        View target = view.findFocus() != null ? view.findFocus() : view;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Logs the message with the activity it is about. */
    public static void logForActivity(final String message, final Activity activity) {
        // A null activity is logged as "activity=null" instead of throwing.
        Logger2.log(message + " activity=" + (activity != null ? activity.getClass().getSimpleName() : null));
    }

    /**
     * True while the screens take part in the session (and its auto logout): no logout is sending them back to the login
     * screen (OTHER_LOGOUT, which the login screen that the logout starts ends).
     */
    public static boolean shouldAutoLogout() {
        return !AutoLogoutMgr.isOtherLogout();
    }

    public static void addCloseCashPositionsConfig(final BaseActivity baseActivity, List<PageConfigContext> configs, String currency) {
        // The entry is added only when the subscription allows currency conversion; otherwise the
        // list is left unchanged. The currency is captured by the lambda and passed to the
        // close-currencies screen when the entry runs.
        if (ConnectionController.getInstance().getSubscriptionManager().allowsCurrencyConversion()) {
            configs.add(new PageConfigContext(ResourceStrings.getString(R.string.CLOSE_CASH_POSITIONS), PageConfigContext.PageConfigType.ACTION, () -> openCloseCurrencies(baseActivity, currency), null, "CloseCashPositions"));
        }
    }

    public static void addConvertCurrencyConfig(final BaseActivity baseActivity, List<PageConfigContext> configs) {
        // Guarded by the same currency-conversion check as the close-cash entry, so both appear or
        // neither does.
        if (ConnectionController.getInstance().getSubscriptionManager().allowsCurrencyConversion()) {
            configs.add(new PageConfigContext(ResourceStrings.getString(R.string.CONVERT_CURRENCY), PageConfigContext.PageConfigType.ACTION, () -> openConverter(baseActivity), null, "Convert currency"));
        }
    }

    public static void addPrivacyModeConfig(final BaseActivity baseActivity, List<PageConfigContext> configs) {
        // Without the privacy-mode feature no switch is added at all.
        if (!AllowedFeatures.privacyMode.isAllowed(true)) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The flag is toggled first and then read back, so the activity, its config-driven
                // state and the broadcast all see the new value. The order matters:
                // setupPrivacyMode runs after both setters, and the broadcast tells
                // PrivacyModeTextView instances about the change.
                AppConfig.instance.setPrivacyMode(!AppConfig.instance.isPrivacyMode());
                baseActivity.privacyMode(AppConfig.instance.isPrivacyMode());
                baseActivity.privacyModeFromConfig(AppConfig.instance.isPrivacyMode());
                baseActivity.setupPrivacyMode();
                PrivacyModeTextView.sendBroadcast(baseActivity);
            }
        };

        Runnable tooltipAction = new Runnable() {
            @Override
            public void run() {
                createInfoDialog(baseActivity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, null).show();
            }
        };

        // The switch's initial state is the privacy mode at the time the list is built. The
        // tooltip action opens an info dialog explaining the setting.
        configs.add(new PageConfigContext(ResourceStrings.getString(R.string.PRIVACY_MODE),
                PageConfigContext.PageConfigType.SWITCH,
                action,
                AppConfig.instance.isPrivacyMode(),
                true,
                "PrivacyMode",
                tooltipAction,
                R.drawable.design_password_eye));
    }

    public static void showMessage(final ViewGroup viewGroup, String msg) {
        // Snackbar is used only when a view group is given and attached to a window. Otherwise the
        // message falls back to a long Toast on the current activity, and it is dropped if there
        // is none.
        ViewGroup root = viewGroup != null && viewGroup.isAttachedToWindow() ? viewGroup : null;
        if (root != null) {
            Snackbar.make(root, msg, Snackbar.LENGTH_SHORT).show();
        } else {
            Activity currentActivity = DialogFactory.getCurrentActivity();
            if (currentActivity != null) {
                Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void setShowLegacyMenu(boolean z) {
        // Applies only to the ATWS app type; other app types ignore the call. The value is saved
        // in config, pushed to the order cache and then the nav menu is refreshed so it reflects
        // it.
        if (AppType.currentApp() == AppType.ATWS) {
            AppConfig.instance.setBoolean("SHOW_LEGACY_MENU", z);
            ConnectionController.getInstance().getOrderCache().setShowLegacyMenu(z);
            NavMenuConfigProvider.INSTANCE.refresh();
        }
    }

    // Switches to another page and back so that ViewPager2 refreshes its current page
    public static void refreshViewPagerAdapter(ViewPager2 v2, List<ViewPager2.OnPageChangeCallback> callbacks, Logger logger) {
        // Callbacks are unregistered around the two page switches so listeners do not see the
        // temporary page change.
        RecyclerView.Adapter<?> adapter = v2.getAdapter();
        if (adapter != null) {
            // An Identifiable adapter supplies the temporary page through getCode; otherwise -1
            // selects a neighbour below.
            int i = (adapter instanceof Identifiable) ? ((Identifiable) adapter).getCode() : -1;
            callbacks.forEach(v2::unregisterOnPageChangeCallback);
            int currentItem = v2.getCurrentItem();
            int itemCount = v2.getAdapter().getItemCount();
            if (i == -1) {
                // The next page is used unless the current one is last, then the previous.
                // Example: 5 pages with current 4 gives 3; current 1 gives 2.
                i = (currentItem < itemCount - 1) ? (currentItem + 1) : (currentItem - 1);
            }
            // Both jumps are made without smooth scrolling, ending on the page that was current
            // before.
            v2.setCurrentItem(i, false);
            v2.setCurrentItem(currentItem, false);
            callbacks.forEach(v2::registerOnPageChangeCallback);
        } else {
            logger.err("UIUtil.viewPager2_bug175796502 can't make trick. ViewPager2 has no adapter");
        }
    }

    public static void setVisibleOrGone(final View view, final boolean z) {
        if (view != null) {
            final int visibility = z ? View.VISIBLE : View.GONE;
            // The view is touched only when its visibility would change; a null view is ignored.
            if (visibility != view.getVisibility()) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void setVisibleOrInvisible(final View view, final boolean z) {
        if (view != null) {
            final int visibility = z ? View.VISIBLE : View.INVISIBLE;
            // Same as setVisibleOrGone, but hiding keeps the view's layout space (INVISIBLE
            // instead of GONE).
            if (visibility != view.getVisibility()) {
                view.setVisibility(visibility);
            }
        }
    }

    public static boolean allowedToShow(final Activity activity) {
        // The debug switch only adds a warning log; the result depends on the logout and collapse
        // checks below.
        if (s_simulateCollapseAll) {
            Logger2.warning("not allowed to show - s_simulateCollapseAll on " + activity);
        }
        final boolean autoLogoutRq = shouldAutoLogout();
        // Returns false during an other-logout without consulting the collapser, because && stops
        // early. Otherwise the screen may show only when ActivityCollapser does not handle a
        // collapse for it.
        return autoLogoutRq && !ActivityCollapser.getInstance().handleCollapse(activity);
    }

    public static Dialog createExitDialog(final Activity activity) {
        // The same Runnable serves the OK action and the EXIT button: it logs, removes dialog id
        // 2, finishes the activity and shuts the platform down.
        final Runnable exit = new Runnable() {
            @Override
            public void run() {
                Logger2.log("ARE_YOU_SURE_YOU_WANT_TO_EXIT dlg OK selected", true);
                activity.removeDialog(2);
                activity.finish();
                TwsPlatformImpl.requireInstance().shutdown(true);
            }
        };

        // Dialog id 2 here matches the id that the exit action removes.
        final SingleButtonDialog dialog = new SingleButtonDialog(activity, 2, true, false);
        dialog.setOkAction(exit);
        dialog.setTitle(ResourceStrings.getString(R.string.EXIT_APPLICATION) + "?");
        dialog.setMessage("");
        // EXIT sits on the negative button and Cancel on the positive one, and Cancel has no
        // action beyond closing the dialog.
        dialog.setNegativeButton(ResourceStrings.getString(R.string.EXIT), exit);
        dialog.setPositiveButton(ResourceStrings.getString(R.string.CANCEL), null);
        // The dialog's main content area is hidden, so only the title and buttons show.
        dialog.getContentView().findViewById(R.id.main).setVisibility(View.GONE);
        return dialog;
    }

    public static StringValidator.DialogInput createInputDialog(final int inputLayoutId, final Activity activity, final int dialogId, String title, String hint, String imeActionHint, final String okButtonCaption, final StringValidator validator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // The layout must contain an EditText with id entry_edit; the cast and the setters below
        // depend on it.
        View olView = inflater.inflate(inputLayoutId, null);
        final EditText text = (EditText) olView.findViewById(R.id.entry_edit);
        text.setHint(hint);
        text.requestFocus();
        // The same label is set for the DONE, GO and SEARCH actions, so the keyboard shows it
        // whichever of these the field uses.
        if (StringUtils.isNotEmpty(imeActionHint)) {
            text.setImeActionLabel(imeActionHint, EditorInfo.IME_ACTION_DONE);
            text.setImeActionLabel(imeActionHint, EditorInfo.IME_ACTION_GO);
            text.setImeActionLabel(imeActionHint, EditorInfo.IME_ACTION_SEARCH);
        }

        final AlertDialog dialog = builder
                .setView(olView)
                .setTitle(title)
                .setPositiveButton(okButtonCaption, (dialog1, which) -> {
                    // The positive button only validates. The AlertDialog closes itself after the
                    // click, which triggers the dismiss listener below.
                    submitInput(activity, dialogId, text, validator);
                })
                .setNegativeButton(ResourceStrings.getString(R.string.CANCEL), (dialog1, which) -> {
                })
                .setOnDismissListener(dialog1 -> {
                    // On dismiss the keyboard is hidden from the dialog window and the activity
                    // forgets the dialog id, so a later showDialog builds a fresh one.
                    Window w = null;
                    if (dialog1 != null) {
                        w = ((AlertDialog) dialog1).getWindow();
                    }
                    if (w != null) {
                        hideKeyboard(w.getDecorView());
                    }
                    activity.removeDialog(dialogId);
                })
        .create();

        // Enter on key-down submits and then dismisses the dialog, whether or not the validator
        // accepted the text. Returning true consumes the key so it adds no newline.
        text.setOnKeyListener((v, keyCode, event) -> {
            if ((v.getId() == R.id.entry_edit) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                submitInput(activity, dialogId, text, validator);
                try {
                    // A dismiss that throws IllegalArgumentException is logged and otherwise
                    // ignored.
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    Logger2.error("Dialog dismiss error: " + ex.getMessage());
                }
                return true;
            }
            return false;
        });
        text.setOnEditorActionListener((v, actionId, event) -> {
            // Only IME_ACTION_DONE submits; GO and SEARCH pass through. Returning false leaves the
            // event to the default editor handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitInput(activity, dialogId, text, validator);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    Logger2.error("Dialog dismiss error: " + ex.getMessage());
                }
            }
            return false;
        });

        dialog.setOnShowListener(dialog1 -> {
            AlertDialog d = (AlertDialog) dialog1;
            Dialog q = d;
            if (q != null && q.getWindow() != null) {
                showKeyboard(q.getWindow().getDecorView());
            }
        });
        Window window = dialog.getWindow();
        // ALWAYS_VISIBLE asks the window to open the keyboard as soon as the dialog appears,
        // together with the show listener above.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The dialog is returned unshown, paired with its EditText so the caller can read or
        // prefill the field.
        return new StringValidator.DialogInput(dialog, text);
    }

    public static StringValidator.DialogInput createRenameDialog(final Activity activity, final int dialogId, String title, String hint, String imeActionHint, final StringValidator validator) {
        final int inputLayoutId = R.layout.page_rename_dialog;
        String okButtonCaption = ResourceStrings.getString(R.string.OK);
        // Uses the rename layout and an OK caption; everything else behaves as in
        // createInputDialog.
        return createInputDialog(inputLayoutId, activity, dialogId, title, hint, imeActionHint, okButtonCaption, validator);
    }

    public static Intent createIntentWithExtra(final Context context, final Class<?> aClass, final String str, final String str1) {
        final Intent i = createIntent(context, aClass);
        // The extra is added only when the intent was created and both key and value are non-null;
        // otherwise the intent is returned without it.
        if (i != null && str != null && str1 != null) {
            i.putExtra(str, str1);
        }
        return i;
    }

    public static void forceFinish(final Activity activity) {
        // During an other-logout the logout flow is launched first. The activity then finishes
        // unless this is a corr start and the activity is the StartupActivity, which is kept open.
        if (AutoLogoutMgr.isOtherLogout()) {
            AutoLogoutMgr.launch(activity);
            if (!TwsApp.isCorrStart() || !(activity instanceof StartupActivity)) {
                logForActivity("Finish activity forced: logout=" + AutoLogoutMgr.isOtherLogout() + " corrStart=" + TwsApp.isCorrStart(), activity);
                activity.finish();
            }
        } else {
            logForActivity("Finish activity forced: logout=" + AutoLogoutMgr.isOtherLogout() + " corrStart=" + TwsApp.isCorrStart(), activity);
            // Without an other-logout every activity is finished.
            activity.finish();
        }
    }

    public static void enableAppBarDrag(final AppBarLayout appbar) {
        // The app bar must be a direct child of a CoordinatorLayout, or this cast fails. A new
        // Behavior replaces any existing one, and its drag callback always allows dragging from
        // the bar itself.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
        p.setBehavior(behavior);
    }

    /** The opposite of enableAppBarDrag: a drag started on the app bar itself does not scroll it. */
    public static void disableAppBarDrag(final AppBarLayout appbar) {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        p.setBehavior(behavior);
    }

    public static CharSequence applyPrivacyMode(final Activity activity, CharSequence string) {
        // With privacy mode on for this activity, the text is replaced by its HIDE-formatted form;
        // otherwise it is returned unchanged.
        return PrivacyUtil.isPrivacyMode(activity) ? PrivacyDisplayMode.HIDE.getFormattedText(string) : string;
    }

    public static View inflateFullLogo(final ViewStub stub) {
        // The stub can be inflated only once, so this works only on a stub that has not yet been
        // inflated.
        stub.setLayoutResource(R.layout.welcome_fragment_logo_full_graph);
        View inflated = stub.inflate();
        View theLogo = inflated.findViewById(R.id.largeLogo);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) theLogo.getLayoutParams();
        // The logo's parent must be a FrameLayout for this cast; its gravity is set to START to
        // align the logo to the leading edge.
        lp.gravity = Gravity.START;
        theLogo.setLayoutParams(theLogo.getLayoutParams());
        return inflated;
    }

    public static DisplayMetrics displayMetrics() {
        // Metrics come from the application context, not from a particular activity.
        return getDisplayMetrics(TwsApp.instance());
    }

    public static void onInputConfirmed(final Activity activity, final int dialogId, final EditText text, final StringValidator validator, DialogInterface dialog, int whichButton) {
        // Delegates to submitInput; the dialog and button arguments fit
        // DialogInterface.OnClickListener and are not read.
        submitInput(activity, dialogId, text, validator);
    }

    /**
     * Matches the cancel listener in createInputDialog: cancelling does nothing beyond the dialog
     * closing.
     */
    public static void onInputCancelled(DialogInterface dialog, int whichButton) {
    }

    public static void onInputDialogDismissed(Activity activity, int dialogId, DialogInterface dialog) {
        Window w = null;
        if (dialog != null) {
            // Expects an AlertDialog; a null dialog or window skips hiding the keyboard, but the
            // dialog id is removed either way.
            w = ((AlertDialog) dialog).getWindow();
        }
        if (w != null) {
            hideKeyboard(w.getDecorView());
        }
        activity.removeDialog(dialogId);
    }

    public static boolean onInputKey(Activity activity, int dialogId, EditText text, StringValidator validator, AlertDialog dialog, View v, int keyCode, KeyEvent event) {
        // Same rule as the Enter-key listener in createInputDialog: submit, dismiss, and consume
        // the key.
        if ((v.getId() == R.id.entry_edit) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            submitInput(activity, dialogId, text, validator);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Logger2.error("Dialog dismiss error: " + ex.getMessage());
            }
            return true;
        }
        return false;
    }

    public static boolean onInputEditorAction(Activity activity, int dialogId, EditText text, StringValidator validator, AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        // Same rule as the editor-action listener in createInputDialog: only DONE submits, and the
        // event is never consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitInput(activity, dialogId, text, validator);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Logger2.error("Dialog dismiss error: " + ex.getMessage());
            }
        }
        return false;
    }

    public static void onInputDialogShown(DialogInterface dialog) {
        Dialog d = null;
        if (dialog != null) {
            // Expects an AlertDialog; without a dialog or window no keyboard is requested.
            d = (AlertDialog) dialog;
        }
        if (d != null && d.getWindow() != null) {
            showKeyboard(d.getWindow().getDecorView());
        }
    }

    public static void openCloseAllPositions(BaseActivity baseActivity) {
        CloseAllPositionsActivity.startActivity(baseActivity);
    }

    public static void openCloseCurrencies(BaseActivity baseActivity, String currency) {
        CloseCurrenciesActivity.startActivity(baseActivity, currency);
    }

    public static void openConverter(BaseActivity baseActivity) {
        ConverterActivity.startActivity(baseActivity, null);
    }

    public static void setOrientationAfterLayout(final BaseActivity activity, final int orientation) {
        // The orientation is requested after the toolbar has laid out. The listener is not
        // removed, so the request runs again on each later layout pass of the toolbar.
        activity.getTwsToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    public static void submitInput(final Activity activity, final int dialogId, final EditText text, final StringValidator validator) {
        final String s = text.getText().toString();
        // Any effect of accepting the text lies in the validator. Here an accepted value only
        // hides the keyboard, and a rejected one leaves it open for correction.
        final boolean validated = validator.validate(s);
        if (validated) {
            hideSoftInputFromBinder(activity, text.getWindowToken());
        }
    }

    public static void notifyAccountSelected(final FragmentManager fragmentManager, final Account account) {
        // Only fragments held directly by this manager are told; fragments nested in their child
        // managers are not visited.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof AccountSelectionListener) {
                AccountSelectionListener asL = (AccountSelectionListener) f;
                asL.accountSelected(account);
            }
        }
    }

    public static int maxScreenDimension() {
        DisplayMetrics metrics = displayMetrics();
        // Returns the longer side whatever the orientation; for example, 1080 by 2400 pixels gives
        // 2400.
        return Math.max(metrics.heightPixels, metrics.widthPixels);
    }

    public static void highlightMatch(final TextView text, final String txt, final Pattern pattern, final Object... elements) {
        // Matching runs on the lower-cased text, so the pattern should be written in lower case,
        // while the spans are applied to the original text at the same offsets.
        final Matcher matcher = pattern.matcher(txt.toLowerCase());
        int searchFrom = -1, searchTo = -1;
        // Only the first match is highlighted. For example, "Apple Inc" with the pattern "inc"
        // matches offsets 6 to 9, so "Inc" gets the spans.
        if (matcher.find()) {
            searchFrom = matcher.start();
            searchTo = matcher.end();
        }

        if (searchFrom > -1) {
            final SpannableString spannable = new SpannableString(txt);
            // Each element is applied as its own span over the match; with no elements the text is
            // set plainly.
            for (final Object element : elements) {
                spannable.setSpan(element, searchFrom, searchTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setText(spannable);
        } else {
            // Without a match the plain text is set, which clears any earlier highlight.
            text.setText(txt);
        }
    }

    public static void addCloseAllPositionsConfig(final BaseActivity baseActivity, List<PageConfigContext> configs, boolean useIcons) {
        // Unlike the other entries, this one is added even when it cannot be used, but it is shown
        // disabled.
        if (ConnectionController.getInstance().getSubscriptionManager().allowsCloseAllPositions()) {
            final Account account = ConnectionController.getInstance().getCurrentAccount();
            final AccountStatus accountStatus = account != null ? account.getStatus() : null;
            // A missing account or status counts as disabled, so the entry shows but does nothing
            // until the account status is enabled.
            final boolean isEnabled = accountStatus != null && accountStatus.isEnabled();

            PageConfigContext pageConfigContext = new PageConfigContext(ResourceStrings.getString(R.string.CLOSE_POSITIONS),
                    PageConfigContext.PageConfigType.ACTION, () -> openCloseAllPositions(baseActivity), null, isEnabled, "CloseAllPositions");
            // The icon is set only when the caller asks for icons.
            if (useIcons) {
                pageConfigContext.setIcon(R.drawable.ic_cd4_close_position);
            }
            configs.add(pageConfigContext);
        }
    }
}
