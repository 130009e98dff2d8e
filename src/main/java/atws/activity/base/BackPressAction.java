package atws.activity.base;

/**
 * What a back press does on a screen. An action that is not enabled leaves the back press to the
 * default handling; an enabled one either swallows it, passes it to the container (which closes
 * the page), navigates back in the web app's history or sends it to the web app.
 */
public interface BackPressAction {

    BackPressAction DEFAULT = new BackPressAction() {
        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    BackPressAction CLOSE = new BackPressAction() {
        @Override
        public boolean passToContainer() {
            return true;
        }
    };

    BackPressAction NATIVE_BACK = CLOSE;

    BackPressAction HISTORY_BACK = new BackPressAction() {
        @Override
        public boolean navigateBackInWebApp() {
            return true;
        }
    };

    BackPressAction SEND_ACTION_TO_WEB_APP = new BackPressAction() {
        @Override
        public boolean sendToWebApp() {
            return true;
        }
    };

    BackPressAction HANDLE_IN_WEB_APP = SEND_ACTION_TO_WEB_APP;

    BackPressAction DO_NOTHING = new BackPressAction() {
        @Override
        public boolean consumeBackPress() {
            return true;
        }
    };

    BackPressAction SUPPRESS = DO_NOTHING;

    default boolean isEnabled() {
        return true;
    }

    /**
     * True when the back press is swallowed and nothing else happens.
     */
    default boolean consumeBackPress() {
        return false;
    }

    /**
     * True when the container handles the back press, which closes the page.
     */
    default boolean passToContainer() {
        return false;
    }

    /**
     * True when the web app goes back in its own history.
     */
    default boolean navigateBackInWebApp() {
        return false;
    }

    /**
     * True when the back press is sent to the web app, which decides.
     */
    default boolean sendToWebApp() {
        return false;
    }
}
