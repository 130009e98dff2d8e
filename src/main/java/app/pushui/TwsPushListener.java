package app.pushui;

import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * A screen that shows the push and bulletin indicators and refreshes them when either changes.
 */
public interface TwsPushListener {
    void onTwsPushUpdated();

    void onBulletinsUpdated(BulletinsMessageHandler handler);
}
