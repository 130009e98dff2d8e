/*
 * Shows a web app screen with an account selector in a custom title bar. It reads the launch
 * parameters once from the intent extras and caches them. It uses them twice: before the base
 * creation runs, to choose the IMPACT root container when any options are present, and during
 * header setup, to highlight toolbars when the highlightNavItem flag is set. The header then takes
 * its title and toolbar behavior from the current fragment and resets the toolbar height.
 */
package atws.impact.melneno;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppOption;
import atws.shared.web.WebAppParams;

import collections.ListUtils;

import java.util.List;

import app.resources2.ResourceStrings;

public abstract class ImpactBaseWebAccountSelectorAwareActivity<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseLeafWebActivityAccountSelectorAware<Frag> {

    /**
     * Filled on the first call to webappInitData and reused after that; it stays null if the
     * extras produce no params.
     */
    private WebAppParams m_webappInitData;

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        WebAppParams webAppParams = webappInitData();
        if (webAppParams != null) {
            List<WebAppOption> options = webAppParams.getOptions();
            // Only a non-empty option list switches the container type; a null or empty list keeps
            // the base class default.
            if (options != null && ListUtils.isNotEmpty(options)) {
                setRootContainerType(BaseActivity.ContainerType.IMPACT);
            }
        }
        // The container type is set before this call so it is already chosen when the base
        // creation runs.
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void setupHeader() {
        WebAppParams webAppParams = webappInitData();
        if (webAppParams != null) {
            List<WebAppOption> options = webAppParams.getOptions();
            boolean highlightEnabled = WebAppOption.containsFlag(WebAppOption.highlightNavItem, options);
            if (highlightEnabled) {
                for (TwsToolbar toolbar : getTwsToolbars()) {
                    toolbar.applyHighlight();
                }
            }
        }
        // Title and behaviors are applied only once a fragment exists; without one the header
        // keeps its previous title.
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null) {
            setTitle(f.getTitle(), f.getTitleView());
            setBehaviors(f.toolbarBehavior(), true);
        }
        View view = getTwsToolbar();
        if (view != null) {
            ViewGroup.LayoutParams lpm = view.getLayoutParams();
            if (lpm != null) {
                // Sets the toolbar height to the standard material action bar height; the height
                // is left unchanged when the toolbar or its layout params are null.
                lpm.height = ResourceStrings.getDimen(R.dimen.abc_action_bar_default_height_material);
            }
        }
    }

    /**
     * Parses the extras lazily. A null result is not cached, so each later call parses again until
     * it gets non-null data.
     */
    public WebAppParams webappInitData() {
        if (m_webappInitData == null) {
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        }
        return m_webappInitData;
    }
}
