/*
 * Runs a list of JavaScript snippets in a WebView once per page, after loading passes 70% and only
 * while the host reports no error. An atomic flag lets injection start at most once until
 * resetInjectionState clears it, which matters because onProgressChanged fires repeatedly.
 * Subclasses choose the scripts by overriding getInjections, and detach drops the host so later
 * progress events inject nothing.
 */
package atws.shared.web;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import text.Logger;

import utils.OptionalValue;

import melneno.BaseWebChromeClient;

public class InjectingWebChromeClient extends BaseWebChromeClient {

    public List<String> getInjections(){
       return JSInjector.getDefaultInjections();
    }

    public void onInjectionsFinished(){
        if (logger.logAll()){
            logger.log(".injectionsFinished");
        }
    }

    public void injectIntoView(WebView view) {
        // getAndSet flips the flag atomically, so repeated or concurrent progress events start
        // just one injection pass.
        if(!injectionStarted.getAndSet(true)){
            JSInjector.injectAll(
                    view,
                    getInjections(),
                    OptionalValue.of((Runnable) this::onInjectionsFinished),
                    OptionalValue.of(logger));
        }
    }

    public void resetInjectionState() {
        injectionStarted.set(false);
        if (logger.logAll()) logger.log(".resetInjectionState");
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Inject once the page is at least 70% loaded and the host reports no error.
        if (progress >= 70) {
            ActivityWebHost host = this.host;
            if (host != null && host.getErrorCode() == null) {
                injectIntoView(view);
            }
        }
    }

    public ActivityWebHost host;
    public final AtomicBoolean injectionStarted = new AtomicBoolean(false);
    public final Logger logger = new utils.Logger(getClass().getSimpleName());


    public InjectingWebChromeClient(ActivityWebHost host) {
        super();
        this.host = host;
    }

    public void detach() {
        this.host = null;
    }
}
