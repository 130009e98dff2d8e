/*
 * Static helpers for the alert flow and for time zone matching. The flow uses dialog ids 25 (the
 * first trade alerts prompt) and 26. showFirstTradeAlertsDialog shows 25 unless it is suppressed,
 * and its proceed action either runs the analytics callback or shows 26; createAlertEmailDialog
 * builds 26 with a CreateAlertTask. MtaAlertController loads an alert on a worker thread, adds
 * defaults and a daily P&L trade condition to a copy, and saves the copy only if isAlertEquivalent
 * finds a change. matchTimezone maps a "label (Id)" string to an entry of the allowed list: first
 * by exact id, then by raw offset, DST flag and region.
 */
package app.alerts2;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import app.alert.AlertDefaults;

import app.alerts.Alert;
import app.alerts.AlertListener;
import app.alerts.AlertSaver;
import app.alerts.AlertStatusChecker;
import app.alerts.PnlType;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppController;
import atws.shared.app.AppWorkerThread;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.SharedPersistentStorage;

import mta.MtaActionsLoader;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.StringUtils;

import ui.dialog.ConfirmDialog;
import ui.dialog.DialogSuppressionStore;

import utils.DelimitedVector;
import utils.Logger2;
import utils.StringList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Helpers for alert creation and time zone matching.
 */
public abstract class AlertUtils {

    /**
     * Returns null when no account is given. The configured email has tabs and line breaks removed
     * and is then trimmed. It is used both as the dialog text and as the address CreateAlertTask
     * creates the alert with. A null or empty email is passed on unchanged.
     */
    public static ConfirmDialog createAlertEmailDialog(final Activity activity, final Account account) {
        if (account == null) {
            Logger2.error("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        } else {
            String alertEmail = AppConfig.instance.getEmail();

            if (StringUtils.isNotEmpty(alertEmail)) {
                alertEmail = alertEmail.replaceAll("[\\t\\n\\r]", "").trim();
            }

            return Dialogs.createMessageDialog(activity, 26, alertEmail, new CreateAlertTask(alertEmail, account, activity));
        }
    }

    /**
     * Builds dialog 25. The subscription flag is read once here, so the proceed action uses its
     * value at creation time, not at click time. OK and the negative button ("Proceed") both run
     * onYes. The positive button ("Cancel") cancels.
     */
    public static ConfirmDialog createAlertDialog(final Activity activity, final Account account, final Runnable showAnalyticsPageCallback) {
        final boolean isSubscrAllowed = ConnectionController.getInstance().getSubscriptionManager().isSubscriptionAllowed();
        final ConfirmDialog cd = new ConfirmDialog(activity, 25, false, false);

        final Runnable onYes = new Runnable() {
            @Override
            public void run() {
                proceedWithAlertEmail(activity, isSubscrAllowed, showAnalyticsPageCallback, account);
            }
        };

        cd.setMessage(ResourceStrings.getStringReplaced(StringIds.alertDialogMessage, "${mobileTws}"));
        cd.setOkAction(onYes);
        cd.setNegativeButton(ResourceStrings.getString(StringIds.alertDialogProceed), onYes);
        cd.setPositiveButton(ResourceStrings.getString(StringIds.alertDialogCancel), new Runnable() {
            @Override
            public void run() {
                onAlertCancel(activity);
            }
        });
        return cd;
    }

    /**
     * Called when user pressed 'No' in first time MTA dialog.
     */
    public static void onAlertCancel(Activity a) {
        removeAlertDialog(a);
    }

    /**
     * Dialog 25 is suppressed even when the activity is null, so later calls to
     * showFirstTradeAlertsDialog no longer show it.
     */
    public static void removeAlertDialog(Activity a) {
        DialogSuppressionStore.suppress(25);
        if (a != null) {
            a.removeDialog(25);
        }
    }

    /** The dialog that follows a submitted order: the first trade alerts dialog. */
    public static void afterOrderSubmitted(Activity a, final Account currentAccount) {
        showFirstTradeAlertsDialog(a, currentAccount);
    }

    /**
     * Shows the first trade alerts dialog if alerts are allowed for the account and the dialog is not suppressed.
     */
    public static void showFirstTradeAlertsDialog(Activity a, final Account currentAccount) {
        // This is the same test as isAlertsAllowed: && binds tighter than ||, so it reads (busy
        // and subscription allowed) or isFirstTradeAlertAllowed, and the latter also needs busy.
        // If neither holds, only a debug line is logged.
        if (AppController.getInstance().isBusy() && ConnectionController.getInstance().getSubscriptionManager().isSubscriptionAllowed() ||
                isFirstTradeAlertAllowed(currentAccount)) {
            if (!DialogSuppressionStore.isSuppressed(25)) {
                Bundle args = new Bundle();
                // currentAccount is dereferenced for its id, so it must be non-null whenever the
                // dialog is to be shown.
                args.putString("atws.act.order.account", currentAccount.getAccountId());
                a.showDialog(25, args);
            }
            return;
        }
        Logger2.debug("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " + currentAccount);
    }


    /**
     * Dialog 25 is removed and suppressed first. With subscriptions allowed, the analytics
     * callback runs instead of the email dialog. Otherwise dialog 26 is shown with the account id,
     * which requires a non-null account.
     */
    public static void proceedWithAlertEmail(Activity a, boolean isSubscrAllowed, Runnable showAnalyticsPageCallback, Account account) {
        removeAlertDialog(a);
        if (isSubscrAllowed) {
            showAnalyticsPageCallback.run();
        } else {
            Bundle args = new Bundle();
            args.putString("atws.act.order.account", account.getAccountId());
            a.showDialog(26, args);
        }
    }

    /**
     * True only while the app controller reports busy and the account is a financial advisor or
     * omnibus account, according to Account's static checks.
     */
    public static boolean isFirstTradeAlertAllowed(final Account currentAccount) {
        return AppController.getInstance().isBusy() &&
                ((Account.isFinancialAdvisor(currentAccount) || Account.isOmnibus(currentAccount)));
    }

    /** Alerts are allowed for the account: the condition under which showFirstTradeAlertsDialog shows its dialog. */
    public static boolean isAlertsAllowed(final Account account) {
        return AppController.getInstance().isBusy() && ConnectionController.getInstance().getSubscriptionManager().isSubscriptionAllowed()
                || isFirstTradeAlertAllowed(account);
    }

    public static boolean isValidEmail(String value) {
        String emailRegExpr = "[a-zA-Z0-9.!#$%&'*+\\-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+";

        if (!StringUtils.isNotEmpty(value)) {
            return false;
        }

        return value.matches(emailRegExpr);
    }

    /**
     * Format timezone for the user.
     */
    public static String formatTimeZone(TimeZone tz) {
        // Short form "name (id)", which is the shape isTimezoneIdInParens expects for allowed
        // entries. matchTimezone returns it for GMT when no offset matches.
        return formatTimeZoneDetailed(tz, false);
    }


    /**
     * Works in various modes: short-format and debug-format. Depends on detailed flag
     */
    public static String formatTimeZoneDetailed(TimeZone tz, boolean detailed) {
        String timezone = tz.getID();
        // Detailed mode shows the raw offset in seconds and adds " DST" if the zone observes
        // daylight time. Short mode shows the locale's short standard-time name. For example,
        // Europe/Berlin gives "3600 (Europe/Berlin) DST" in detailed mode and a short name such as
        // "CET (Europe/Berlin)" in short mode.
        String offset = detailed ?
                String.valueOf(tz.getRawOffset() / 1000) :
                tz.getDisplayName(false, TimeZone.SHORT, LanguageManager.getAppLocale());
        StringBuilder sb = new StringBuilder();
        sb.append(offset).append(" (").append(timezone).append(")");
        if (detailed && tz.useDaylightTime()) sb.append(" DST");
        return sb.toString();
    }

    /**
     * Get allowed timezones.
     */
    public static String[] getAllowedTimezones() {
        // The allowed list comes from the connection controller's getLogBuffer. When that is null,
        // an empty array is returned, which makes matchTimezone fall through to its GMT result.
        StringList buffer = ConnectionController.getInstance().getLogBuffer();
        if (buffer == null) {
            return new String[0];
        } else {
            return buffer.toArray();
        }
    }

    /**
     * Check TimezoneID for EXACT match.
     */
    public static boolean isTimezoneIdInParens(String allowedTimezone, String timezoneId) {
        // The id must sit directly between a '(' and the entry's final ')'. The search starts from
        // the end of the entry. For example, "CET (Europe/Berlin)" matches "Europe/Berlin", but
        // does not match "Berlin", because the character before that hit is '/'. idx > 0 keeps
        // charAt(idx - 1) in range.
        if (allowedTimezone.endsWith(")")) {
            int idx = allowedTimezone.lastIndexOf(timezoneId, allowedTimezone.length() - 1);

            // we found it in parens - this is a exact match (check char before it for '(')
            if (idx > 0 && allowedTimezone.charAt(idx - 1) == '(' && idx + timezoneId.length() == allowedTimezone.length() - 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Find timezone from the ALLOWED timezones list that matches the given timezone.
     */
    public static String matchTimezone(String currTimezone) {
        // Each stage can return early. First comes an exact id match. Next are entries whose id
        // has the current zone's raw offset: none gives GMT, and one is returned. Among several,
        // those with the same DST flag are kept if any exist, and a single survivor is returned.
        // Then come those whose region (the id part before '/') is the same. The result is the
        // first survivor of the last non-empty stage. All debug output is gated by the ext-log
        // flag.
        boolean log0ged = ConnectionController.isExtLogEnabled();

        String timezoneId = currTimezone;
        if (log0ged) Logger2.debug("matchTimezone: " + currTimezone);

        String[] allowedTimezones = getAllowedTimezones();
        if (log0ged) Logger2.debug(" allowedTimezones: " + Arrays.toString(allowedTimezones));

        // extract Timezone ID from the parens
        int idx1 = currTimezone.indexOf('(');
        int idx2 = currTimezone.indexOf(')');
        // For "CET (Europe/Berlin)" the id becomes "Europe/Berlin". Input without both parentheses
        // is used whole as the id.
        if (idx1 != -1 && idx2 != -1) {
            timezoneId = currTimezone.substring(idx1 + 1, idx2);
        }

        // first check for EXACT match
        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            if (isTimezoneIdInParens(allowedTimezone, timezoneId)) {
                if (log0ged) Logger2.debug("  found in allowedTimezones at index " + i + " -> " + allowedTimezone);
                return allowedTimezone;
            }
        }

        // now we have to search not-exact match
        if (log0ged) Logger2.debug(" not found in allowedTimezones. need to match similar timezone by offset");

        // An id TimeZone does not know yields GMT, so an unknown id is matched by offset 0, while
        // timezoneId keeps the unknown text for the region step.
        TimeZone currentTz = TimeZone.getTimeZone(timezoneId);
        if (log0ged) Logger2.debug(" timeZone=" + currentTz);
        if (currentTz == null) {
            currentTz = TimeZone.getTimeZone("GMT");
            timezoneId = currentTz.getID();
        }

        // get offset
        int offset = currentTz.getRawOffset();
        if (log0ged) Logger2.debug("  rawOffset=" + offset);

        // get all ids with the same offset
        List<String> filteredAllowedTimezones = new ArrayList<String>();
        // The raw offset ignores DST; for example, America/New_York gives -18000000 ms all year.
        // getAvailableIDs lists every zone id with that raw offset. An allowed entry is kept
        // whenever its parenthesised id exactly equals one of them.
        String[] ids = TimeZone.getAvailableIDs(offset);
        if (log0ged) Logger2.debug(" timezones with the same offset: " + Arrays.toString(ids));

        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];

            for (int n = 0; n < ids.length; n++) {
                String id = ids[n];
                if (isTimezoneIdInParens(allowedTimezone, id)) {
                    if (log0ged) Logger2.debug("    matched: '" + allowedTimezone + "'");
                    filteredAllowedTimezones.add(allowedTimezone);
                }
            }
        }

        int filteredAllowedTimezonesSize = filteredAllowedTimezones.size();
        if (log0ged) {
            Logger2.debug(" got " + filteredAllowedTimezonesSize + " matched AllowedTimezones: " + filteredAllowedTimezones);
        }

        // No allowed entry shares the offset. The formatted GMT label is returned, and that label
        // need not appear in the allowed list.
        if (filteredAllowedTimezonesSize == 0) {
            if (log0ged) Logger2.debug(" NOT matched at all -> use GMT");
            currentTz = TimeZone.getTimeZone("GMT");
            return formatTimeZone(currentTz);
        }
        if (filteredAllowedTimezonesSize == 1) {
            if (log0ged) Logger2.debug(" Got SINGLE matched allowed timezone: " + filteredAllowedTimezones.get(0));
            return filteredAllowedTimezones.get(0);
        }

        // we have MULTIPLE filtered timezones
        // check if currentTz and remote timezone have same DST flag
        boolean isCurrDst = currentTz.useDaylightTime();
        if (log0ged) {
            Logger2.debug(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + isCurrDst);
        }

        // Only entries whose parenthesised zone has the same useDaylightTime flag as the current
        // zone survive this pass.
        List<String> filteredAllowedTimezones2 = new ArrayList<String>();
        for (String allowedTimezone : filteredAllowedTimezones) {
            // The id is taken between the last '(' and the final character. This relies on every
            // kept entry ending in ')', which isTimezoneIdInParens already checked.
            TimeZone allowedTz = TimeZone.getTimeZone(allowedTimezone.substring(allowedTimezone.lastIndexOf('(') + 1, allowedTimezone.length() - 1));
            if (allowedTz != null) {
                boolean isAllowedDst = allowedTz.useDaylightTime();
                if (log0ged) Logger2.debug("  allowedTimezone(" + allowedTimezone + ") isDst=" + isAllowedDst);
                if (isCurrDst == isAllowedDst) {
                    filteredAllowedTimezones2.add(allowedTimezone);
                }
            }
        }

        int filteredAllowedTimezonesSize2 = filteredAllowedTimezones2.size();
        if (log0ged) {
            Logger2.debug(" got " + filteredAllowedTimezonesSize2 + " same DST=" + isCurrDst + " matched AllowedTimezones: " + filteredAllowedTimezones2);
        }

        if (filteredAllowedTimezonesSize2 != 0) { // DO NOT USE empty set - if we have no tz with the same DST just use filteredAllowedTimezones
            if (filteredAllowedTimezonesSize2 == 1) {
                if (log0ged) Logger2.debug(" Got SINGLE matched allowed timezone with the same DST=" + isCurrDst + ": " + filteredAllowedTimezones2.get(0));
                return filteredAllowedTimezones2.get(0);
            }
            filteredAllowedTimezones = filteredAllowedTimezones2;
        }

        // check region for currentTz
        int j = timezoneId.indexOf('/'); // region
        // The region is the part of the current id before '/', for example "America" for
        // "America/Chicago". An id such as "GMT" has no region, so the first remaining candidate
        // is returned.
        if (j == -1) {
            if (log0ged) Logger2.debug(" no region for current timezone(" + timezoneId + "): use matched allowed timezone: " + filteredAllowedTimezones.get(0));
            return filteredAllowedTimezones.get(0);
        }
        String region = timezoneId.substring(0, j);
        if (log0ged) {
            Logger2.debug(" Got MULTIPLE matched allowed timezone with the same DST=" + isCurrDst + ", try to filter by region='" + region + "'");
        }

        // filter by region
        List<String> filteredAllowedTimezones3 = new ArrayList<String>();
        // Entries without parentheses or without a '/' in their id are left out of this region
        // filter only. They can still be returned by the fallback below.
        for (String allowedTimezone : filteredAllowedTimezones) {
            if (log0ged) Logger2.debug("  allowedTimezone=" + allowedTimezone);
            int k = allowedTimezone.indexOf('(');
            if (k != -1) {
                int l = allowedTimezone.indexOf(')', k);
                if (l != -1) {
                    String allowedTimezoneId = allowedTimezone.substring(k + 1, l);
                    if (log0ged) Logger2.debug("   allowedTimezoneId=" + allowedTimezoneId);
                    int m = allowedTimezoneId.indexOf('/');
                    if (m != -1) {
                        String regionAllowed = allowedTimezoneId.substring(0, m);
                        if (log0ged) Logger2.debug("    regionAllowed=" + regionAllowed);
                        if (region.equals(regionAllowed)) {
                            filteredAllowedTimezones3.add(allowedTimezone);
                        }
                    }
                }
            }
        }

        int filteredAllowedTimezones3Size = filteredAllowedTimezones3.size();
        if (log0ged) {
            Logger2.debug(" got " + filteredAllowedTimezones3Size + " same DST=" + isCurrDst + ", same region=" + region + " matched AllowedTimezones: " + filteredAllowedTimezones3);
        }

        // No candidate shares the region. The result falls back to the first entry of the
        // offset-filtered list, or of the DST-filtered list if that list was non-empty. Order
        // always follows the allowed list.
        if (filteredAllowedTimezones3Size == 0) {
            if (log0ged) Logger2.debug(" return first filteredAllowed: " + filteredAllowedTimezones.get(0));
            return filteredAllowedTimezones.get(0);
        }
        if (log0ged) Logger2.debug(" return first filtered region Allowed: " + filteredAllowedTimezones3.get(0));
        return filteredAllowedTimezones3.get(0);
    }

    /**
     * Activity action that makes sure the loaded MTA alert has a daily P&L trade condition.
     * onStart loads the alert off the main thread, applyMtaAlert edits a copy, and saveMtaAlert
     * sends the changes. The owner's state is released when nothing changed or after a successful
     * save. Failures show an error through confirm action 58 and leave the state held.
     */
    public static class MtaAlertController extends ActivityHost.ActivityAction {
        public MtaActionsLoader alertsHolder = new MtaActionsLoader();
        public ActivityHost owner;
        public ActivityHost.ConfirmAction controller;

        public MtaAlertController(final ActivityHost owner) {
            // ActivityAction and ConfirmAction are inner classes of ActivityHost, so the owner
            // instance is given as their enclosing instance.
            owner.super(false);
            this.owner = owner;
            controller = owner.new ConfirmAction(58, false);
        }

        @Override
        public void onStart() {
            super.onStart();
            AppWorkerThread.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Dialog 25 is suppressed as soon as this load starts, so the first trade
                    // alerts prompt no longer appears.
                    DialogSuppressionStore.suppress(25);
                    // On success the result is applied. On failure the loader's error is shown
                    // through the confirm action, and the owner's state is not released.
                    alertsHolder.load(new AlertListener() {
                        @Override
                        public void onFailure() {
                            String errorMessage = alertsHolder.getError();
                            Logger2.error("requestMtaAlert FAIL: " + errorMessage);
                            controller.confirm(errorMessage, ResourceStrings.getString(StringIds.alertErrorTitle));
                        }

                        @Override
                        public void onSuccess() {
                            applyMtaAlert();
                        }
                    }, false);
                }
            });
        }

        /**
         * The loaded alert is persisted first. Defaults are applied to the copy only for the very
         * first creation, which means the MTA-created flag is unset and the status is new. If no
         * condition has the daily P&L type, one is appended.
         */
        public void applyMtaAlert() {
            // Compare copy and server response and if they are different, send alert to the server.
            Alert initialAlert = alertsHolder.getResult();
            persistAlertTemplate(initialAlert);
            // All edits go to copyAlert, and initialAlert is the reference for the comparison at
            // the end.
            Alert copyAlert = initialAlert.copy();

            Logger2.info("  initialMtaCreated=" + AppConfig.instance.isMtaCreated() + ", alert status = " + initialAlert.getStatus());
            // only for very first initialAlert creation we must apply defaults
            if (!AppConfig.instance.isMtaCreated() && AlertStatusChecker.isNewStatus(initialAlert.getStatus())) {
                Logger2.info("  this is very first MTA alert - apply defaults...");
                AlertDefaults.applyDefaults(copyAlert);
                Logger2.info("   alert=" + copyAlert);
            }

            DelimitedVector<Alert.AlertCondition> conditions = copyAlert.getConditions();

            // scan for trade condition
            Alert.AlertCondition tradeCondition = null;
            // The loop stops at the first condition whose type equals PnlType.DAY's id. Only its
            // presence matters, and its values are not checked.
            for (Iterator<Alert.AlertCondition> iterator = conditions.iterator(); iterator.hasNext(); ) {
                Alert.AlertCondition condition = iterator.next();
                Logger2.info("  condition=" + condition);

                if (condition.getType() == PnlType.DAY.getId()) {
                    Logger2.info("   got tradeCondition");
                    tradeCondition = condition;
                    break;
                }
            }

            // Before the default trade condition is appended, the current last condition gets
            // operator "o", so the new condition follows it. With no conditions, the trade
            // condition is added alone.
            if (tradeCondition == null) {
                // append the trade condition after the last one
                if (!conditions.isEmpty()) {
                    Alert.AlertCondition lastCondition = conditions.get(conditions.size() - 1);
                    lastCondition.setOperator("o");
                }
                Logger2.info("  trade condition not found - adding new one...");
                conditions.add(Alert.defaultTradeCondition);
                Logger2.info("   alert=" + copyAlert);
            }

            // only send alert if it was really changed (it is just an optimization)
            // important to compare Alert objects, not conditions
            if (!isAlertEquivalent(initialAlert, copyAlert)) {
                saveMtaAlert(copyAlert);
            } else {
                Logger2.info("  alert was NOT changed, nothing to save");
                // Nothing needs saving, so the owner's state is released at once and the
                // MTA-created flag is left as it is.
                owner.releaseState(this);
            }
        }

        /**
         * Only an alert with an id is sent. With a null id nothing is sent and the handler stays
         * registered. The MTA-created flag is set, and the handler removed, only in onSuccess.
         */
        public void saveMtaAlert(final Alert alert) {
            Long id = alert.getAlertId();
            Logger2.info("  alert was changed (alertId=" + id + "), saving...");
            if (id != null) {
                final AlertSaver saver = new AlertSaver();
                saver.sendAlert(false, alert, new AlertListener() {
                    @Override
                    public void onFailure() {
                        String errorMessage = saver.getErrorMessage();
                        Logger2.error("send MtaAlert FAILED: '" + errorMessage + "' : " + alert);
                        controller.confirm(errorMessage, ResourceStrings.getString(StringIds.alertErrorTitle));
                    }

                    @Override
                    public void onSuccess() {
                        Logger2.info("send MtaAlert OK");
                        if (!AppConfig.instance.isMtaCreated()) {
                            AppConfig.instance.setMtaCreated(true);
                        }
                        owner.releaseState(MtaAlertController.this);
                    }
                });
            }
        }
    }

    /**
     * Orders conditions by type id. When the types are equal, it orders them by the text each
     * writes through appendTo, giving isAlertEquivalent an order that does not depend on list
     * position.
     */
    public static final Comparator conditionComparator = new Comparator() {
        private int compareConditions(final Alert.AlertCondition conditionA, final Alert.AlertCondition conditionB) {
            Integer typeA = conditionA != null ? conditionA.getType() : null;
            Integer typeB = conditionB != null ? conditionB.getType() : null;
            if (StringUtils.areEqual(typeA, typeB)) {
                // if condition type is the same compare strings value
                StringBuffer bufferA = new StringBuffer();
                StringBuffer bufferB = new StringBuffer();
                conditionA.appendTo(bufferA);
                conditionB.appendTo(bufferB);
                return bufferA.toString().compareTo(bufferB.toString());
            } else {
                // compare types as integers
                return typeA.compareTo(typeB);
            }
        }

        public int compare(Object lhs, Object rhs) {
            return compareConditions((Alert.AlertCondition) lhs, (Alert.AlertCondition) rhs);
        }
    };

    /*
     * Two alerts are equivalent when their symbols are equal and their conditions are equal after sorting,
     * as the order of conditions may differ.
     */
    public static boolean isAlertEquivalent(Alert alertA, Alert alertB) {
        // compare symbols
        if (!StringUtils.areStringsEqual(alertA.getSymbol(), alertB.getSymbol())) {
            return false;
        }
        // compare conditions
        List<Alert.AlertCondition> lhs = new ArrayList<Alert.AlertCondition>(alertA.getConditions());
        // The conditions are sorted in new lists, so each alert's own condition order is left
        // unchanged. List equality then compares the conditions pairwise with
        // AlertCondition.equals, so two alerts with the same conditions in different order are
        // equivalent.
        Collections.sort(lhs, conditionComparator);
        List<Alert.AlertCondition> rhs = new ArrayList<Alert.AlertCondition>(alertB.getConditions());
        Collections.sort(rhs, conditionComparator);
        return lhs.equals(rhs);
    }

    /**
     * The alert is first applied to the connection controller's config. Then the store key equal
     * to the first non-empty condition value is removed, and later conditions are left alone. A
     * null condition list skips the removal.
     */
    public static void persistAlertTemplate(final Alert alert) {
        ConnectionController.getInstance().applyConfig(alert);
        DelimitedVector<Alert.AlertCondition> conditions = alert.getConditions();
        AppPersistentStore store = SharedPersistentStorage.getInstance();

        if (conditions != null) {
            for (Alert.AlertCondition condition : conditions) {
                if (StringUtils.isNotEmpty(condition.getValue())) {
                    // only the first condition with a value is used
                    store.remove(condition.getValue());
                    break;
                }
            }
        }
    }
}
