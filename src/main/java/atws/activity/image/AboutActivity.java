/*
 * Shows the About screen as full-screen swipeable pages with a page indicator, and adds a
 * page-configuration dialog. onCreateGuarded makes the window fullscreen, sets the layout and
 * version text, builds the swiper, and populates images at the page number saved by the base
 * class. Opening the options menu shows dialog 82 instead of a menu. That dialog lists next and
 * previous actions that keep it open, and its enabled flags are refreshed after each move and
 * whenever it is shown. The dialog reference is held from creation until dismissal.
 */
package atws.activity.image;

import app.bridge.SubscriptionKeys;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import app.configmenu.PageConfigDialog;
import app.resources2.ResourceStrings;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.component.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseAdImageActivity<AdImageSubscription> implements ConfigMenuHost {

    private PageIndicator m_pageIndicator;

    /**
     * Held from onCreateDialog until dismissPageConfigurationDialog; while it is null,
     * prepareConfigPageDialog does nothing.
     */
    private PageConfigDialog m_configDialog;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setFullscreen();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.text_version)).setText("8.4.799");
        m_pageIndicator = new PageIndicator(this, 5);
        setupSwiper();
        int page = 0;
        if (savedInstanceState != null) {
            // The key matches the one written by BaseAdImageActivity.onSaveInstanceStateGuarded,
            // so a recreated activity reopens at the same page; the first start uses page 0.
            page = savedInstanceState.getInt("atws.activity.image.aboutPageNumber");
        }
        populateImages(page);
    }

    @Override
    public void onPause() {
        // The indicator is stopped before the base pause handling runs.
        m_pageIndicator.stop();
        super.onPause();
    }

    @Override
    public AdImageSubscription createSubscription() {
        return new AdImageSubscription(SubscriptionKeys.ABOUT);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.ABOUT;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 82) {
            // Moves the config dialog's window down by the big component gap.
            dialog.getWindow().getAttributes().y = ResourceStrings.getDimension(R.dimen.component_big_gap);
        }
    }

    @Override
    public void dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog();
        m_configDialog = null;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog res = super.onCreateDialog(id, args);
        if (id == 82) {
            m_configDialog = (PageConfigDialog) res;
            // Refreshing on show makes the previous and next flags match the page that is current
            // when the dialog appears.
            res.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    refreshConfigPageDialog(AboutActivity.this);
                }
            });
        }
        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false suppresses the standard options menu, so the config dialog is the only
        // thing the menu request opens.
        showDialog(82);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The indicator is refreshed before the base class hands the touch to the swiper.
        updatePageIndicator();
        return super.onTouchEvent(event);
    }

    @Override
    public void updatePageIndicator() {
        m_pageIndicator.update(getCurrentPageIndex(), getPageCount());
    }

    /**
     * Static entry point used by the dialog's show listener.
     */
    public static void refreshConfigPageDialog(AboutActivity activity) {
        activity.prepareConfigPageDialog();
    }

    private void prepareConfigPageDialog() {
        if (m_configDialog == null) {
            return;
        }
        List<Pair<String, Boolean>> items = new ArrayList<>();
        // Each entry pairs a label with whether the swiper can move that way, previous first and
        // then next.
        items.add(new Pair<>(ResourceStrings.getString(R.string.PREV_PAGE), m_swiper.hasPrevious()));
        items.add(new Pair<>(ResourceStrings.getString(R.string.NEXT_PAGE), m_swiper.hasNext()));
        m_configDialog.updateItems(items);
    }

    /**
     * Provides list of configuration items for config menu.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> listItems = new ArrayList<>();
        PageConfigContext pageConfigContext;
        // Each action moves the swiper and then refreshes the dialog, so a button disables itself
        // on reaching the first or last page while the dialog stays open.
        Runnable action = () -> {
            m_swiper.showNext();
            prepareConfigPageDialog();
        };
        pageConfigContext = new PageConfigContext(ResourceStrings.getString(R.string.NEXT_PAGE),
                PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS,
                action,
                null,
                "NextPage");
        listItems.add(pageConfigContext);

        action = () -> {
            m_swiper.showPrevious();
            prepareConfigPageDialog();
        };
        pageConfigContext = new PageConfigContext(ResourceStrings.getString(R.string.PREV_PAGE),
                PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS,
                action,
                null,
                "PreviousPage");
        listItems.add(pageConfigContext);

        return listItems;
    }
}
