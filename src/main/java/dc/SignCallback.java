package dc;

import utils.DelimitedVector;

/** Hears the signatures of a DC request (ConnectionController.sendDcRequest), one SignResponse per SignRequest, or its error. */
public interface SignCallback {
    void onError(String error);

    void onResponse(DelimitedVector block);
}
