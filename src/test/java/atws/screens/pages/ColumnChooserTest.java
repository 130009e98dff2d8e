/*
 * Opens the orders and trades page through its nav menu intent and runs its "Columns" config item.
 * It then checks that the started intent targets the web app column chooser and carries the orders
 * layout's id, and that the chooser stays open with a web view. It also feeds the layout registry
 * a stored string with an extra layout of an unknown type in front of the current ones. Restoring
 * must skip that entry and still restore the orders layout.
 */
package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.TableLayoutRegistry;

/**
 * The orders page's "Manage columns" opens the web app column chooser of the orders layout; the stored layouts
 * restore past one of an unknown type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.columns", qualifiers = "w360dp-h1800dp")
public class ColumnChooserTest extends StandInTest {

    @Test
    public void manageColumnsOpensTheColumnChooserOfTheOrdersLayout() throws Exception {
        RootContainerActivity main = openMainScreen();
        // The page is opened as its own root screen from the ORDERS_TRADES menu item's intent;
        // openMainScreen supplies the context for building the menu.
        RootContainerActivity root = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ORDERS_TRADES").getIntent());
        OrdersTradesFragment page = (OrdersTradesFragment) root.fragment();
        PageConfigContext manageColumns = null;
        // Keeps the last item whose automation id is "Columns"; it stays null if the page offers
        // none.
        for (PageConfigContext item : page.configItemsList()) {
            if ("Columns".equals(item.getAutomationId())) {
                manageColumns = item;
            }
        }
        assertNotNull("the orders page offers no column chooser", manageColumns);
        // Running the item's action should start an activity, which started(root) then returns.
        manageColumns.getAction().run();

        Intent intent = started(root);
        assertNotNull("Manage columns opened nothing", intent);
        assertEquals(WebAppColumnsChooserActivity.class.getName(), intent.getComponent().getClassName());
        // The layout id extra is what ties the chooser to the orders layout.
        assertEquals(TableLayoutRegistry.getOrdersLayout().getId(), intent.getStringExtra("atws.layout_id"));
        WebAppColumnsChooserActivity chooser = open(WebAppColumnsChooserActivity.class, intent);
        assertFalse("the chooser closed", chooser.isFinishing());
        assertNotNull("the chooser has no web view", webView(chooser.getWindow().getDecorView()));

        // Stored layouts restore past one of a type that the app doesn't know, which is skipped.
        String f = TableLayoutRegistry.fieldSeparator;
        // Builds a stored form in which the first entry, "OLD" with type "NO_SUCH_TYPE" and "-",
        // is joined by the field separator and then set off by the layout separator from the
        // current serialization.
        TableLayoutRegistry.restoreLayouts("OLD" + f + "NO_SUCH_TYPE" + f + "-" + TableLayoutRegistry.layoutSeparator
                + TableLayoutRegistry.getInstance().serialize());
        // The ORDERS layout of type ORDERS survives the restore, so the unknown entry did not stop
        // the ones after it.
        assertNotNull(TableLayoutRegistry.getInstance().layoutsByType.get("ORDERS").get("ORDERS"));
    }

    /**
     * Depth-first search returning the first WebView in pre-order under the view, or null when
     * there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the condition makes the loop run zero times for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
