/*
 * Sends a permission-info request, type "pi", at most once per stored user and saves the answer.
 * checkPermissionInfo sends only while logged in and when the persistent storage records a
 * different user than the current one. The response handler then saves the current user and the
 * agreed flag, so later checks for that user send nothing.
 */
package login;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import subscription.BaseSubscriber;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.Logger2;

/**
 * Represents PermissionInfoRequest message sent to gateway.
 */
public class PermissionInfoRequest extends BaseRequest {


    public static class PermissionInfoResponseHandler extends BaseSubscriber {

        @Override
        public void onMessage(FixMessage serverMsg) {
            try {
                Boolean agreed = FieldTags.PERMISSION_AGREED.get(serverMsg.getFields());

                // A reply without the agreed field counts as agreed.
                if (agreed == null) {
                    agreed = Boolean.TRUE;
                }
                final PersistentStorage persStorage = UserPersistentStorage.getCurrent();
                if (persStorage != null) {
                    persStorage.setPermissionInfoUser(controller().getUsername());
                    persStorage.setPermissionInfoAgreed(agreed);
                }
            } catch (Exception e) {
                // Any exception while reading or storing goes to onFail, which only writes a debug
                // log.
                onFail("cannot handle server response: " + serverMsg.toString());
            }
        }

        @Override
        public void onFail(final String errMessage) {
            Logger2.logDebug("PermissionInfoCommand fail: " + errMessage);
        }
    }

    public PermissionInfoRequest() {
        super("pi");
        initialize();
    }

    public static ConnectionController controller() {
        return getController();
    }

    public static void checkPermissionInfo() {
        ConnectionController c = getController();
        if (!c.getLoginSettings().isLoggedIn()) return;

        // Without persistent storage nothing is sent.
        final PersistentStorage persStorage = UserPersistentStorage.getCurrent();

        if (persStorage != null) {
            String currentUser = getController().getUsername();
            String user = persStorage.getPermissionInfoUser();
            // An empty current user sends nothing; e.g. a stored "u1" with current user "u2" sends
            // a request.
            if (StringUtils.isNotEmpty(currentUser) && !StringUtils.equalsStrings(currentUser, user)) {
                final PermissionInfoRequest req = new PermissionInfoRequest();
                getController().sendRequest(req, new PermissionInfoResponseHandler());
            }
        }
    }

    public static ConnectionController getController() {
        return ConnectionController.instance();
    }
}
