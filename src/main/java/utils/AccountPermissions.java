package utils;

import accessright.UarDataManager;

import atws.shared.uar.UserAccessRight;

import control.AllowedFeatures;
import control.ConnectionController;

/**
 * What the user may do with the current account: the session's allowed features, the user's
 * access rights and whether an account is selected.
 */
public final class AccountPermissions {

    private AccountPermissions() {
    }

    public static boolean isFxConversionAllowed() {
        return AllowedFeatures.instance().allowsCurrencyConversion();
    }

    public static boolean canClosePositions() {
        return AllowedFeatures.instance().allowsCloseAllPositions();
    }

    /** Withdrawing moves funds out of the account: the FINANCIAL_OUTBOUND right. */
    public static boolean canWithdraw() {
        return UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND);
    }

    /** Before the features are loaded privacy mode is offered. */
    public static boolean privacyModeAllowed() {
        return AllowedFeatures.privacyMode.isAllowed(true);
    }

    /** The legacy menu's deprecation banner offers more on the change while that menu is still allowed. */
    public static boolean isLearnMoreEnabled() {
        return AllowedFeatures.instance().allowLegacyMenu();
    }

    public static boolean hasSelectedAccount() {
        ConnectionController controller = ConnectionController.getInstance();
        return controller != null && !controller.isAccountUnselected();
    }

    public static boolean isAccountSelected() {
        return hasSelectedAccount();
    }
}
