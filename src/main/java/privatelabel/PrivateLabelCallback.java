package privatelabel;

import java.util.List;

/** Receives the private label links and the broker's phone numbers (as link items), or why they failed. */
public interface PrivateLabelCallback {
    void onSuccess(List links, List phoneNumbersAsLinkItems);

    void onError(String errorMessage);
}
