/*
 * News details screen with next and previous buttons in its title bar. The launch intent carries
 * the web app params and, optionally, lists of article ids and headers. onCreateGuarded wires each
 * button to the fragment's navigation, and updateUI then sets button visibility and the title from
 * the fragment's current position.
 */
package atws.activity.melneno.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import app.resources2.ResourceStrings;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

public class RestWebAppNewsDetailsActivity extends RestWebAppActivity<RestWebAppNewsDetailsFragment> {

    private View m_nextButton;
    private View m_prevButton;

    @Override
    public RestWebAppNewsDetailsFragment createFragment() {
        RestWebAppNewsDetailsFragment fragment = new RestWebAppNewsDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent createNewsDetailsIntent(Context context, WebAppParams webAppParams, List<String> articleIds, List<String> articleLinks) {
        Intent intent = new Intent(context, RestWebAppNewsDetailsActivity.class);
        // SINGLE_TOP makes Android deliver the intent to an instance already on top instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("atws.activity.webapp.url.data", webAppParams);
        intent.putExtra("atws.activity.transparent", true);
        // The links list is added only when the ids list is non-empty; with no ids, neither list
        // is sent and the fragment reads null for both.
        if (!Logger2.isEmpty(articleIds)) {
            if (articleIds != null) {
                // Intent extras need an ArrayList, so one is passed as it is and any other List is
                // copied into a new ArrayList.
                intent.putStringArrayListExtra("atws.activity.news.artclies.ids", articleIds instanceof ArrayList ? ((ArrayList<String>) articleIds) : new ArrayList<>(articleIds));
            }

            if (articleLinks != null) {
                intent.putStringArrayListExtra("atws.activity.news.artclies.headers", articleLinks instanceof ArrayList ? ((ArrayList<String>) articleLinks) : new ArrayList<>(articleLinks));
            }
        }
        return intent;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshes the toolbar each time the screen resumes.
        refreshToolbar();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Without a fragment, no buttons are wired and the UI is not updated.
        if (fragment() != null) {
            final RestWebAppNewsDetailsFragment detailsFragment = fragment();
            m_nextButton = findViewById(R.id.next_news_Button);
            // The buttons come from the custom title layout and may be absent, so each one is
            // null-checked.
            if (m_nextButton != null) {
                m_nextButton.setOnClickListener($ -> {
                    // The move comes first so that updateUI reads the new position.
                    detailsFragment.onNextNewsArticle();
                    updateUI();
                });
            }

            m_prevButton = (findViewById(R.id.prev_news_Button));
            if (m_prevButton != null) {
                m_prevButton.setOnClickListener($ -> {
                    detailsFragment.onPrevNewsArticle();
                    updateUI();
                });
            }
            // Sets the starting button visibility and title before any click.
            updateUI();
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_rest_news_details;
    }

    private void updateTitle() {
        String title = fragment().headerForCurrentArticle();
        ((TextView) getTwsToolbar().getTitleView()).setText(StringUtils.isNotEmpty(title) ? Html.fromHtml(title) : ResourceStrings.getString(R.string.NEWS_DETAILS));
    }

    private void updateUI() {
        // Each button is hidden at its end of the list; on the first article, for example, the
        // previous button is hidden.
        BaseUIUtil.setVisible(m_nextButton, fragment().hasNextArticle());
        BaseUIUtil.setVisible(m_prevButton, fragment().hasPrevArticle());
        updateTitle();
    }
}
