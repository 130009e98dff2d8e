/*
 * Builds the crypto intro dialog: a close button, a debug-only brand label shown in place of the
 * header, a formatted description, a Go button and a learn-more link. The Go button is visible
 * only during a background login and scrolls the home page to the crypto watchlist section. The
 * learn-more link is fetched asynchronously from LinksCache and appears only when the server
 * returns at least one link. While the dialog is resumed the host activity switches to the home
 * page, and closing or following the link switches it back.
 */
package atws.activity.crypto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.shared.app.AppController;
import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.LinksCache;

import app.links.LinkItem;
import app.links.LinksCallback;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.resources2.ResourceStrings;

import java.util.List;
import java.util.Map;

import utils.Logger2;

public class CryptoIntroDialogFragment extends FeatureIntroDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.crypto_intro_dialog, container, false);

        // Captured once and used by every listener below; instanceof is false for null, so a
        // detached fragment skips the navigation calls.
        FragmentActivity activity = getActivity();

        view.findViewById(ViewIds.close_button).setOnClickListener(v -> {
            dismiss();

            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).switchFragmentBack();
            }
        });

        // In debug builds the brand name takes the header's place.
        if (ConnectionController.isDebugBuild()) {
            TextView releaseVersionTextView = (TextView) view.findViewById(ViewIds.release_version);

            releaseVersionTextView.setVisibility(View.VISIBLE);
            releaseVersionTextView.setText(ConnectionController.getMobileBrand());
            view.findViewById(ViewIds.intro_header).setVisibility(View.GONE);
        }

        TextView crypto = view.findViewById(ViewIds.crypto_description);

        crypto.setText(ResourceStrings.getFormatted(StringIds.crypto_intro_description, "${companyNameShort}"));

        View btnGo = view.findViewById(ViewIds.go_button);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        btnGo.setVisibility(AppController.getInstance().isBackgroundLogin() ? View.VISIBLE : View.INVISIBLE);
        btnGo.setOnClickListener(view1 -> {
            dismiss();
            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).scrollToHomePageSection(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
            }
        });

        TextView learnMore = view.findViewById(ViewIds.learn_more);

        // The same key names the request and the entry read back from the delivered map.
        LinksCache.getInstance().requestLinks("learn_more_crypto", new LinksCallback() {
            @Override
            public void deliver(final Map links) {
                // View changes are posted to the UI thread, since Android views may only be
                // touched there.
                BaseUIUtil.runOnUiThread(() -> showLearnMoreLink(links, learnMore, activity));
            }

            private void showLearnMoreLink(Map links, TextView learnMore, final FragmentActivity activity) {
                List learnMoreLinks = (List) links.get("learn_more_crypto");

                // Only the first link is used, and the view is made visible and clickable only
                // when the list passes this check.
                if (Logger2.isNotEmpty(learnMoreLinks)) {
                    final String resolvedUrl = ((LinkItem) learnMoreLinks.get(0)).getResolvedUrl();

                    learnMore.setVisibility(View.VISIBLE);
                    learnMore.setOnClickListener(view -> openLearnMoreLink(activity, resolvedUrl, view));
                }
            }

            private void openLearnMoreLink(FragmentActivity activity, String resolvedUrl, View view) {
                // Switches the activity back from the home page before leaving for the URL.
                if (activity instanceof IHomePageNavigationActivity) {
                    ((IHomePageNavigationActivity) activity).switchFragmentBack();
                }
                AppController.getInstance().openUrl(resolvedUrl);
            }

            @Override
            public void onError(String errorMessage) {
                // On error the link is only logged, so the learn-more view keeps its layout state.
                Logger2.err("CryptoIntroDialogFragment: could not get learn_more_crypto link from server, reason: " + errorMessage);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // Undone by switchFragmentBack when the close button or learn-more link is used.
        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).switchFragmentToHomePage();
        }
    }
}
