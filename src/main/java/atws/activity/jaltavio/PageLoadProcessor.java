/*
 * Webapp page processor for the transactions web view that, after the base scripts, injects one
 * extra script when direct debit is supported. The script adds a direct debit capability to the
 * webapp's option object, so the page can offer that flow.
 */
package atws.activity.jaltavio;

import android.webkit.WebView;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.shared.util.DigestBuilder;
import atws.shared.web.JSInjector;

import app.counters.SingleItemLists;

import utils.OptionalValue;

public class PageLoadProcessor extends Gen2WebViewFragment.Gen2WebappProcessor {

    /**
     * The base processor is an inner class of Gen2WebViewFragment, so the owning fragment instance
     * must be given as its enclosing instance.
     */
    public PageLoadProcessor(TransactionsWebappFragment owner) {
        owner.super();
    }

    @Override
    public void injectScripts(WebView wv) {
        super.injectScripts(wv);
        // Without direct debit support, only the base scripts are injected.
        if (DigestBuilder.isDirectDebitSupported()) {
            // Adds the "lorvavia_dd_auth" capability to the webapp's $app.option
            String DD_AUTH_OBJ = "$app.option = { ...$app.option, ...{json_data} }";
            String DD_AUTH_CODE = "lorvavia_dd_auth";
            // Yields $app.option = { ...$app.option, ...{"AM_capabilities":["lorvavia_dd_auth"]} }.
            // Spreading keeps existing options but replaces any earlier AM_capabilities.
            String js = DD_AUTH_OBJ.replace("{json_data}", String.format("{\"%s\":[\"%s\"]}", "AM_capabilities", DD_AUTH_CODE));
            // The single script is injected with the processor's logger supplied for reporting.
            JSInjector.injectAll(wv, SingleItemLists.singleItemList(js), OptionalValue.empty(), OptionalValue.of(getLogger()));
        }
    }
}
