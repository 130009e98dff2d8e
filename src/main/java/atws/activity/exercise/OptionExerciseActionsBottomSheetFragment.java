/*
 * Bottom sheet of actions for one option position taken from the OPTION_EXERCISE portfolio. The
 * selected contract comes in through the fragment arguments. When the view is created, the
 * matching position is looked up; if there is none, the sheet dismisses itself at once. Otherwise
 * it registers a portfolio listener, builds an OrderActionsHelper and adds one button per
 * available action. Each button runs its action and then dismisses the sheet. The listener closes
 * the sheet when the position disappears or reaches zero, and onDestroy unregisters it.
 */
package atws.activity.exercise;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;

import text.StringUtils;

import portfolio.PositionRecord;
import portfolio.PositionUtils;

import uportfolio.UPortfolio;
import uportfolio.UPortfolioAdapter;
import uportfolio.UPortfolioListener;
import uportfolio.UPortfolioType;

import utils.Logger2;

import app.contracts.SecType;

public class OptionExerciseActionsBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityHost {

    /**
     * Used both to show the sheet and to check whether one is already showing.
     */
    public final static String OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG = "optionExerciseActionsBottomSheet";

    private ContractSelectedParcelable m_contractData;
    private OrderActionsHelper m_orderActionsHelper;

    private Button m_exerciseOptionsButton;
    private Button m_closePositionButton;
    private Button m_openContractDetailsButton;
    private Button m_rollPositionButton;
    private ViewGroup m_content;
    private LinearLayout m_buttonContainer;
    private TextView m_contractDescription;

    /**
     * The argument key must match the one ContractSelectedParcelable.fromBundle reads in
     * onCreateViewGuarded.
     */
    public static void showOptionExerciseActionSheet(FragmentManager fragmentManager, ContractSelectedParcelable data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("atws.contractdetails.data", data);

        // Prevents a second sheet from stacking when the action is triggered again while one is
        // already showing.
        if (fragmentManager.findFragmentByTag(OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG) == null) {
            newInstance(bundle).show(fragmentManager, OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG);
        }
    }

    private static OptionExerciseActionsBottomSheetFragment newInstance(Bundle bundle) {
        OptionExerciseActionsBottomSheetFragment fragment = new OptionExerciseActionsBottomSheetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = (ViewGroup) inflater.inflate(R.layout.option_exercise_actions_bottom_sheet, container, false);

        // Kept in a field so the portfolio listener can repeat the lookup later.
        ContractSelectedParcelable contractData = m_contractData = ContractSelectedParcelable.fromBundle(getArguments());
        PositionRecord positionRecord = PositionUtils.findPosition(contractData, UPortfolioType.OPTION_EXERCISE);

        // An inflated but empty layout is still returned, because a view must be supplied while
        // the dismissal takes effect.
        if (positionRecord == null) {
            Logger2.warn("Cannot open bottom sheet since could not find position in Portfolio. Contract: " + m_contractData);
            dismiss();
            return m_content;
        } else {
            // Registered only when a position exists; onDestroy removes it from the same portfolio
            // type.
            ConnectionController.instance().getPortfolio(UPortfolioType.OPTION_EXERCISE).addListener(m_portfolioListener);
            m_orderActionsHelper = new OrderActionsHelper(activity(), m_contractData, positionRecord, UPortfolioType.OPTION_EXERCISE);

            initContractDescription(m_contractData);
            initButtons(inflater, m_contractData, positionRecord);

            return m_content;
        }
    }

    /**
     * The buttons appear in the order they are added: contract details, roll, exercise, then
     * close. Details and close are always shown. Roll needs a rollable security type, the roll
     * feature flag and non-null roll data. Exercise needs PositionUtils.isExercisable to be true.
     * The roll and exercise buttons are created even when they stay hidden.
     */
    private void initButtons(LayoutInflater inflater, final ContractSelectedParcelable contractData, final PositionRecord positionRecord) {
        // Buttons container
        m_buttonContainer = m_content.findViewById(R.id.buttonContainer);

        // Color red
        int redColor = BaseUIUtil.resolveColor(m_content.getContext(), R.attr.common_red_100);

        // Contract details button
        m_openContractDetailsButton = inflateButton(inflater, R.string.QUOTE_DETAILS_CAPITAL);
        m_openContractDetailsButton.setOnClickListener(v -> {
            OrderHelper.openContractDetails(getActivity(), positionRecord);
            dismiss();
        });
        m_buttonContainer.addView(m_openContractDetailsButton);

        // Roll Position  button
        m_rollPositionButton = inflateButton(inflater, R.string.ROLL_POSITION);
        m_rollPositionButton.setOnClickListener(v -> {
            m_orderActionsHelper.openOptionsComboDefault();
            dismiss();
        });

        if (SecType.isRollable(SecType.fromCode(contractData.getCode())) &&
                ConnectionController.instance().featureFlags().optionRollEnabled() &&
                m_orderActionsHelper.rollPositionData() != null) {
            m_buttonContainer.addView(m_rollPositionButton);
        }

        // Exercise option button
        m_exerciseOptionsButton = inflateButton(inflater, R.string.EXERCISE_OPTION);
        m_exerciseOptionsButton.setOnClickListener(v -> {
            m_orderActionsHelper.exerciseOption();
            dismiss();
        });

        if (PositionUtils.isExercisable(positionRecord)) {
            m_buttonContainer.addView(m_exerciseOptionsButton);
        }

        // Close position button
        m_closePositionButton = inflateButton(inflater, R.string.CLOSE_POSITION_);
        m_closePositionButton.setOnClickListener(v -> {
            m_orderActionsHelper.closePositionAtMarket();
            dismiss();
        });
        // Close is the only button drawn in red, marking the action that flattens the position at
        // market.
        m_closePositionButton.setTextColor(redColor);
        m_buttonContainer.addView(m_closePositionButton);
    }

    private Button inflateButton(LayoutInflater inflater, int stringRes) {
        // Inflated with no parent, so the container's addView supplies the layout parameters.
        Button button = (Button) inflater.inflate(R.layout.center_aligned_button, null);
        button.setText(stringRes);
        return button;
    }

    private void initContractDescription(ContractSelectedParcelable contractSelected) {
        m_contractDescription = m_content.findViewById(R.id.oea_contract_description);
        m_contractDescription.setText(contractSelected.getDetails().getDescription());
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return BaseSubscription.SubscriptionKey.NONE;
    }

    private BaseActivity activity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public Activity getActivityIfSafe() {
        return FragmentLogic.getActivityIfSafe(this);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    /**
     * Views are looked up in this sheet's own content, not in the activity. Before
     * onCreateViewGuarded has run, the result is null and the call stack is logged.
     */
    @Override
    public View findViewById(int id) {
        if (m_content != null) {
            return m_content.findViewById(id);
        }
        Logger2.err("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
        return null;
    }

    public BaseSubscription locateSubscription() {
        return BaseSubscription.NONE;
    }

    @Override
    public BaseSubscription getSubscription() {
        return locateSubscription();
    }

    /**
     * Fires on any position removal in the portfolio, not only this contract's, so the contract's
     * position is looked up again each time.
     */
    private final UPortfolioListener m_portfolioListener = new UPortfolioAdapter() {
        @Override
        public void onPositionRemoved(UPortfolio uPortfolio, int position) {
            ContractSelectedParcelable contractData = m_contractData;
            if (contractData != null) {
                PositionRecord searchedPos = PositionUtils.findPosition(contractData, UPortfolioType.OPTION_EXERCISE);
                // Closes when the position is gone or its quantity text is exactly "0".
                if (searchedPos == null ||
                        StringUtils.equals("0", searchedPos.getQuantity())) {
                    // The portfolio callback can arrive after the activity has saved its state,
                    // where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Null-checked because the connection may not provide a portfolio at destroy time.
        UPortfolio uPortfolio = ConnectionController.instance().getPortfolio(UPortfolioType.OPTION_EXERCISE);
        if (uPortfolio != null) {
            uPortfolio.removeListener(m_portfolioListener);
        }
        super.onDestroy();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
