package bridge;

import atws.activity.launcher.LauncherActivity;

/**
 * Names the activity that starts the app (MAIN/LAUNCHER), for restarts from other screens.
 */
public final class PlatformLauncher {

    private PlatformLauncher() {
    }

    public static Class launcherClass() {
        return LauncherActivity.class;
    }
}
