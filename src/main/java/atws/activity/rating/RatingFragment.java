/*
 * Shows the rating prompt. A link inside its text opens the feedback screen, and its button logs a
 * "RATE" action and opens the app market URL when one is available.
 */
package atws.activity.rating;

import app.bridge.ConnectionClient;

import intro.FeedbackHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import utils.Logger2;

public class RatingFragment extends BaseFragment {
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rating, container, false);
        LinkTextView txtView = root.findViewById(R.id.ratingTextView);

        // The layout text is rebuilt as a Spannable so LinkTextView can make part of it clickable.
        txtView.setText((BaseUIUtil.toSpannable(txtView.getText().toString())), TextView.BufferType.SPANNABLE);
        // Clicking the link opens feedback with the text view's context.
        txtView.linkClickCallback(() -> FeedbackHelper.openFeedback(txtView.getContext()), true);

        root.findViewById(R.id.ratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackHelper.logFeedbackAction("RATE");
                // The market URL can be null, and then nothing is opened and only an error is
                // logged.
                String marketUrl = BaseUIUtil.getMarketUrl(getContext());
                if (marketUrl != null) {
                    ConnectionClient.getInstance2().openUrl(marketUrl, true);
                } else {
                    Logger2.err("Unable to open app market! " + marketUrl);
                }
            }
        });
        // Called each time the view is created, with a null argument.
        FeedbackHelper.showRatingsInSixMonths(null);
        return root;
    }
}
