/*
 * Base activity for web-driven screens. After creation it reads web-app params from the intent
 * extras, shows their HTML title in the toolbar and sets a back-style navigation icon on every
 * toolbar.
 */
package atws.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import text.StringUtils;

public abstract class RestWebAppActivity<U extends WebDrivenFragment> extends WebDrivenFragmentActivity<U> {
    private WebAppParams m_webappInitData;


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Runs after super so the toolbars exist when the title is set.
        setupTitle();
    }


    public void setupTitle() {
        webappInitData();
        String html = m_webappInitData != null ? m_webappInitData.getTitle() : null;
        // An empty or missing title leaves the toolbar's current title unchanged.
        if (StringUtils.isNotEmpty(html)) {
            TextView tv = (TextView) getTwsToolbar().getTitleView();
            tv.setText(Html.fromHtml(html));
        }
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            TwsToolbar.NavDefaultDrawable icon = titleImageForLeaf();
            twsToolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.rootNavigationType() : icon);
        }
    }


    public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
        return TwsToolbar.NavDefaultDrawable.BACK;
    }


    public WebAppParams webappInitData() {
        // Parsed lazily and cached; a null result is retried on the next call.
        if (m_webappInitData == null) {
            Bundle args = getIntent().getExtras();
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(args);
        }
        return m_webappInitData;
    }


    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
