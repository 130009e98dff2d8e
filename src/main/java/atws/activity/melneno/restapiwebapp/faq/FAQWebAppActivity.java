/*
 * Hosts a REST-backed support page in a single fragment that receives the activity's intent extras
 * unchanged. After the base creation runs, the activity reads the web app params. When their flags
 * carry the contact-us option, it shows the contact-us tool in each toolbar and wires it to open
 * the contact-us request through the SSO browser flow. When the params give no title, the title
 * falls back to the support string. Config menu items are taken from the fragment.
 */
package atws.activity.melneno.restapiwebapp.faq;

import android.os.Bundle;
import android.view.View;

import app.webapp.ContactUsWebApp;
import app.resources2.ResourceStrings;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppOption;
import atws.shared.web.WebAppParams;

import navigation2.AssoAuthenticator;

import ssoserver.ServerRequest;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FAQWebAppActivity extends RestWebAppActivity<FAQWebAppFragment> {

    /**
     * One listener instance is shared by every toolbar's contact-us view; it passes this activity
     * as the context for the SSO browser launch.
     */
    private final View.OnClickListener m_contactUSListener = v -> AssoAuthenticator.openSsoByBrowserType(this, ServerRequest.CONTACT_US);

    @Override
    public FAQWebAppFragment createFragment() {
        FAQWebAppFragment fragment = new FAQWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowAsyncDialogRecreate() {
        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        FAQWebAppFragment fragment = fragment();
        // Before the fragment exists, this returns an empty list rather than null, so callers can
        // iterate without a check.
        return fragment != null ? fragment.configItemsList() : new ArrayList<>();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_contact_us_3dot;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        WebAppParams webAppUrlData = webappInitData();
        // Without init params, neither the contact-us button nor the fallback title is applied.
        if (webAppUrlData != null) {
            if (WebAppOption.containsFlag(ContactUsWebApp.CONTACT_US, webAppUrlData.flags())) {
                for (TwsToolbar twsToolbar : getTwsToolbars()) {
                    View toolbarChild = twsToolbar.findViewById(R.id.contact_us_tool);
                    // A toolbar whose layout lacks the contact-us view is skipped, so only
                    // toolbars that include it show the button.
                    if (toolbarChild != null) {
                        toolbarChild.setVisibility(View.VISIBLE);
                        toolbarChild.setOnClickListener(m_contactUSListener);
                    }
                }
            }
            // The support string replaces the title only when the params carry none; a title given
            // in the params is left as set.
            if (StringUtils.isNull(webAppUrlData.title())) {
                setTitle(ResourceStrings.getString(R.string.SUPPORT));
            }
        }
    }
}
