package atws.shared.activity.base;

import android.net.Uri;

import app.resources2.ResourceStrings;
import atws.app.R;

import contact.ContactUsRequest;

import ssoserver.ServerRequest;

import text.StringUtils;

import utils.ResultCallback;

/**
 * Answers a contact request with the link of the contact page: the url of the backend's SSO link
 * for the CONTACT_US action (else the app's configured contact url, welcome_contact_us_url), with
 * the request's text as its "text" parameter. Without either the request fails.
 */
public class ContactUsService {

    public static void sendRequest(ContactUsRequest request, ResultCallback<String> callback) {
        String url = ServerRequest.CONTACT_US.getDirectUrl();
        if (StringUtils.isEmpty(url)) {
            url = ResourceStrings.getString(R.string.welcome_contact_us_url);
        }
        if (StringUtils.isEmpty(url)) {
            callback.onFailure(ResourceStrings.getString(R.string.REQUEST_FAILED));
            return;
        }
        if (StringUtils.isNotEmpty(request.getText())) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("text", request.getText()).build().toString();
        }
        callback.onSuccess(url);
    }
}
