package ssoserver;

/**
 * Where an SSO action opens: in the app's own web view or in the device's browser.
 */
public enum SsoActionBrowserType {
    INTERNAL, EXTERNAL
}
