package branding;

import control.ConnectionController;

/**
 * The company branding that a login reply brings: a broker's name (BROKER_NAME) under which the app
 * then runs, with the token of its branding (CLIENT_TOKEN, which the controller keeps).
 */
public final class CompanyInfo {
    private CompanyInfo() {
    }

    /** The app runs under that company's brand from now on. */
    public static void apply(String companyName, String clientToken) {
        ConnectionController.setMobileBrand(companyName);
    }
}
