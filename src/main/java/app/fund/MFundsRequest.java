/*
 * Web-driven request for the mutual-funds web app, bound to a URL.
 */
package app.fund;

import app.webapp3.CexWebDrivenRequest;

public class MFundsRequest extends CexWebDrivenRequest {

    private static final String NAME = "1";

    public MFundsRequest(String url) {
        super(NAME, url);
    }
}
