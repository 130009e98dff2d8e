/*
 * Sends a contact-us request when the task starts, then shows the returned page or an error dialog
 * on the host. A close action registered in the constructor sets closed and unregisters the task.
 * Both result callbacks check closed first, so a reply arriving after closing does nothing;
 * otherwise the task unregisters itself before showing anything. The error text reaches
 * createErrorDialog in a Bundle under the key contact.us.error.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import atws.shared.util.BaseUIUtil;

import contact.ContactUsRequest;

import resources.StringIds;

import utils.ResultCallback;

import app.resources2.ResourceStrings;

public class ContactUsTask extends ActivityHost.ActivityHandler {

    private ActivityHost activityHost;

    private ContactUsRequest contactUsRequest;

    /**
     * Set only by the close action, and read by callbacks that may arrive after the task was
     * closed.
     */
    private boolean closed;

    ContactUsTask(ActivityHost activityHost) {

        // Delegates with a null phone number.
        this(activityHost, null);
    }

    ContactUsTask(ActivityHost activityHost, String phoneNumber) {
        activityHost.super(true);
        this.activityHost = activityHost;

        this.contactUsRequest = new ContactUsRequest(phoneNumber);

        addCloseAction(new Runnable() {
            @Override
            public void run() {
                closed = true;
                ContactUsTask.this.activityHost.unregister(ContactUsTask.this);
            }
        });
    }

    /**
     * Reads the message from the same Bundle key that the failure callback writes.
     */
    public static Dialog createErrorDialog(Activity activity, Bundle args) {
        String message = args.getString("contact.us.error");
        return BaseUIUtil.createSimpleDialog(activity, message, null);
    }

    public static void startContactUsWithText(ActivityHost host, String text) {

        ContactUsTask task = new ContactUsTask(host, text);

        task.start();
    }

    public static void startContactUs(ActivityHost host) {

        ContactUsTask task = new ContactUsTask(host);

        task.start();
    }

    @Override
    public void onStart() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String link) {
                if (!closed) {
                    activityHost.unregister(ContactUsTask.this);
                    activityHost.getDialogHost().showHtmlPage(link, "contact_us.html",
                            ResourceStrings.getStringById(StringIds.CONTACT_US_HELP));
                }
            }

            @Override
            public void onFailure(String error) {
                if (!closed) {
                    activityHost.unregister(ContactUsTask.this);
                    Activity activity = activityHost.activity();
                    if (activity != null) {
                        Bundle args = new Bundle();
                        args.putString("contact.us.error", error);
                        // Dialog id 135 carries the error under the key read by createErrorDialog;
                        // with no activity the error is dropped.
                        activity.showDialog(135, args);
                    }
                }
            }
        };
        ContactUsService.sendRequest(contactUsRequest, callback);
    }

}
