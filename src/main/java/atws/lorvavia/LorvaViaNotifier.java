package atws.lorvavia;

import utils.Logger2;

/**
 * Registers the device for push notifications. This host has no push messaging service (no
 * Firebase), so no registration id is ever issued: registration is skipped and logged.
 * Plain stand-in for the device push service.
 */
public final class LorvaViaNotifier {

    private LorvaViaNotifier() {
    }

    public static void registerForPushIfNeeded() {
        Logger2.log("LorvaViaNotifier.registerForPushIfNeeded: no push service on this device; not registered", true);
    }
}
