/*
 * Implemented by screens that supply a web view wrapper for a given key.
 */
package app.webapp3;

import app.webapp.performance.PerformanceDetailsWebViewWrapper;

public interface WebViewProvider {

    public PerformanceDetailsWebViewWrapper webViewWrapper(String webViewKey);
}
