/*
 * Builds the Crypto Plus intro dialog, with a close button and, in debug builds, the brand name in
 * place of the header. It picks the dark or light logo from the current theme, joins the main and
 * legal strings into one colored text, and wires the More button to dismiss the dialog and open
 * the Crypto Plus server request through AssoAuthenticator.
 */
package atws.activity.crypto;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import navigation2.AssoAuthenticator;

import control.ConnectionController;

import resources.DimenIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import ssoserver.ServerRequest;

import app.resources2.ResourceStrings;

public class CryptoPlusIntroDialogFragment extends FeatureIntroDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.crypto_plus_intro_dialog, container, false);

        view.findViewById(ViewIds.close_button).setOnClickListener(v -> dismiss());

        if (ConnectionController.isDebugBuild()) {
            TextView releaseVersionTextView = (TextView) view.findViewById(ViewIds.release_version);

            releaseVersionTextView.setVisibility(View.VISIBLE);
            releaseVersionTextView.setText(ConnectionController.getMobileBrand());
            view.findViewById(ViewIds.intro_header).setVisibility(View.GONE);
        }

        View btnMore = view.findViewById(ViewIds.more_button);
        ImageView ivLogo = (ImageView) view.findViewById(ViewIds.logo);

        FragmentActivity activity = getActivity();
        // The activity is used both to load the drawable and to choose dark or light by theme.
        ivLogo.setImageDrawable(AppCompatResources.getDrawable(activity, ThemeUtil.isDarkTheme(activity) ? DrawableIds.crypto_plus_logo_dark : DrawableIds.crypto_plus_logo_light));
        TextView tvLegal = (TextView) view.findViewById(ViewIds.legal_text);

        String mainPart = ResourceStrings.getString(StringIds.crypto_plus_main);
        String legal = ResourceStrings.getString(StringIds.crypto_plus_legal);

        // Main and legal parts are joined with one space and shown in a single TextView.
        SpannableString spanString = new SpannableString(mainPart + " " + legal);

        // The span covers the whole string from 0 to its length; the inclusive flags make text
        // inserted at either end take the same color.
        spanString.setSpan(
                new ForegroundColorSpan(BaseUIUtil.getColor(activity, DimenIds.legal_text_color)),
                0,
                spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tvLegal.setText(spanString);

        btnMore.setOnClickListener(view1 -> {
            // Dismisses first, then opens using the clicked view's context.
            dismiss();
            AssoAuthenticator.open(view1.getContext(), ServerRequest.CRYPTO_PLUS);
        });

        return view;
    }
}
