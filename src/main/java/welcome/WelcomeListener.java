package welcome;

import atws.shared.util.LinksUtils;

/** Hears the buttons of the welcome screen. */
public interface WelcomeListener {

    void onLogoClicked();

    void onSignUpClicked(LinksUtils.TwsSignupType tsAccountType);

    void onTradeClicked();

    void onContactUsClicked();

    void onTryDemoClicked();

    void onWhyIbClicked();

    /** The secondary action of the screen (its second button, where it has one). */
    void onSecondaryAction();
}
