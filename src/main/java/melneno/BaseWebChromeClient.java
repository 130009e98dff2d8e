package melneno;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import utils.Logger2;

/** The chrome client of the app's web views: it passes the pages' console output to the app log. */
public class BaseWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger2.debug("WebView console [" + consoleMessage.messageLevel() + "] " + consoleMessage.message()
                + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
