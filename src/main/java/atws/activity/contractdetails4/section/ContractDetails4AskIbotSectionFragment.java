/*
 * Shows a contract-details section that points the user to the IBot assistant: a sentence
 * describing the contract, with the IBot name drawn as a tappable link, and a button that does the
 * same thing. Both the link and the button end in openIBot, which launches the bot with the
 * contract's record. The contract data is read from the fragment arguments in onCreateGuarded,
 * before any view callback uses it. No market data subscription is made, so record updates only
 * re-check the description text.
 */
package atws.activity.contractdetails4.section;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import app.bot.BotLauncher;

import control.ConnectionController;
import control.MktDataChangesSet;
import control.Record;

import app.resources2.ResourceStrings;

import org.json.JSONException;

public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements ContractDetails4Fragment{
    /**
     * Built from the fragment arguments; it supplies the record passed to the bot and the data
     * source described in the label.
     */
    private ContractDetailsData m_contractDetailsData;
    private TextView m_ibotDescriptionLabel;

    @Override
    public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_contractDetailsData = new ContractDetailsData(requireArguments());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The icon is shown only in non-debug builds.
        BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.ibot_icon), !ConnectionController.isDebugBuild());
        m_ibotDescriptionLabel = view.findViewById(R.id.ibot_label);
        View ibotOptionsFlow = view.findViewById(R.id.ibot_options_flow);
        // This section always hides the options flow.
        ibotOptionsFlow.setVisibility(View.GONE);

        View button = view.findViewById(R.id.ask_ibot_button);
        button.setOnClickListener(this::openIBot);
        // Called here as well as on each record update, so the label has text before any market
        // data arrives.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public void updateFromRecordUi(Record rcd, MktDataChangesSet changes) {
        // The described data source can change with the record, so the sentence is rebuilt
        // whenever it no longer matches the label.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public SubscriptionHost subscriptionManager() {
        // Returns null when the hosting activity does not implement SubscriptionHost.
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity instanceof SubscriptionHost) {
            return (SubscriptionHost) baseActivity;
        } else {
            return null;
        }
    }

    private void openIBot(View view) {
        // Launches the bot with the "QuoteDetails" source tag and the current record; the last
        // argument is passed as null.
        BotLauncher.openBot(view.getContext(), "QuoteDetails", m_contractDetailsData.getRecord(), null);
    }

    private void updateIBotDescriptionIfNeeded() {
        String ibot = ResourceStrings.getString(R.string.IBOT);
        String initialText = ResourceStrings.formatString(R.string.FIND_INFO_ABOUT_X_1,
                OrderHelper.formatDescription(m_contractDetailsData.getDataSource()),
                ibot);
        // Span styling does not appear in toString, so an unchanged sentence compares equal and is
        // left alone; only a different text triggers a rebuild.
        if (!m_ibotDescriptionLabel.getText().toString().equals(initialText)) {
            // Locate where the IBot name is placed in the formatted text
            String fullText = ResourceStrings.formatString(R.string.FIND_INFO_ABOUT_X_1,
                    OrderHelper.formatDescription(m_contractDetailsData.getDataSource()),
                    "{1}");
            // Formatting again with "{1}" in the IBot slot gives the name's offset in the real
            // text, because the text before the slot is identical in both. Example: for "Find info
            // about AAPL with IBot" the placeholder sits at 26, so the span covers 26 to 26 + 4.
            int indexOf = fullText.indexOf("{1}");

            SpannableString ibotSpan = new SpannableString(initialText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onIbotLinkClicked(ContractDetails4AskIbotSectionFragment.this, widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link colour comes from the theme's buy_blue_background attribute,
                    // resolved against the label's context, and the default underline is removed.
                    ds.setColor(BaseUIUtil.resolveColor(getIbotDescriptionLabel(ContractDetails4AskIbotSectionFragment.this).getContext(), R.attr.buy_blue_background));
                    ds.setUnderlineText(false);
                }
            };
            ibotSpan.setSpan(clickableSpan, indexOf, indexOf + ibot.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_ibotDescriptionLabel.setText(ibotSpan);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * A static entry point that lets the span's click handler reach the private openIBot.
     */
    public static void onIbotLinkClicked(ContractDetails4AskIbotSectionFragment fragment, View view) {
        fragment.openIBot(view);
    }

    /**
     * Gives the span's draw-state callback the label whose context resolves the link colour.
     */
    public static TextView getIbotDescriptionLabel(ContractDetails4AskIbotSectionFragment fragment) {
        return fragment.m_ibotDescriptionLabel;
    }
}
