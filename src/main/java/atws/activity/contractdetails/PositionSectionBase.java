/*
 * Extends the P&L section with a collapsible position area, a two-column grid of action buttons
 * and per-field P&L computation sheets. The constructor wires the toggle on the chevron and
 * header, builds the button adapter, inflates the exit-strategy button through the parent's
 * inflater and, with debug P&L enabled, makes the average price, unrealized and daily P&L rows
 * open a sheet. bindRecord remembers the record, binds values through the parent, hides the
 * position holder for a zero position, switches rows to two decimals and shows a position
 * clarification when present. Subclasses supply onExitStrategy.
 */
package atws.activity.contractdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.contractdetails2.AccountChangeClickGuard;
import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment;
import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

import control.ConnectionController;
import control.Record;

import crypto.ContractClarificationOrigin;

import portfolio.AccountPortfolio;
import portfolio.PortfolioStore;
import portfolio.PositionUtils;

import text.StringUtils;

import app.theme.ClarificationUiLogic;

public abstract class PositionSectionBase extends ContractDetailsPnlSection {

    public final View wrapperView;
    public final View positionHolderView;
    public final ChevronView chevronView;
    /**
     * Starts true; only positionToggleListener changes it, in step with the wrapper's visibility
     * and the chevron direction.
     */
    public boolean positionExpanded = true;
    public final ClarificationUiLogic buttonSectionHelper;
    /**
     * Inflated with no parent and not added to any view or adapter by this class.
     */
    public final Button exitStrategyButton;
    public final ButtonAdapter buttonAdapter;
    public RecyclerView buttonRecyclerView;
    public final ContractDetailsHost parentFragment;

    public PositionSectionBase(View view, ContractDetailsHost parentFragment) {
        super(view);
        wrapperView = view;
        this.parentFragment = parentFragment;
        chevronView = (ChevronView) view.findViewById(R.id.position_expand_button);
        positionHolderView = view.findViewById(R.id.position_holder);

        if (ConnectionController.getInstance().getSubscriptionManager().isDebugPnlEnabled()) {
            // The listener is attached only in debug P&L mode; onZigzagClick maps the clicked
            // row's id to a field code.
            View.OnClickListener listener = this::onZigzagClick;
            getAvgPxRow().applyIconStyle();
            getUnrlPnlRow().applyIconStyle();
            getAvgPxRow().getView().setOnClickListener(listener);
            getUnrlPnlRow().getView().setOnClickListener(listener);
            // The daily P&L row may be null, so it is styled and wired only when present.
            if (getDailyPnlRow() != null) {
                getDailyPnlRow().applyIconStyle();
                getDailyPnlRow().getView().setOnClickListener(listener);
            }
        }

        // Without a chevron there is no toggle at all, not even on the header.
        if (chevronView != null) {
            chevronView.setOnClickListener(positionToggleListener);
            View positionSection = view.findViewById(R.id.position_section_header);
            if (positionSection != null) {
                positionSection.setOnClickListener(positionToggleListener);
            }
        }

        buttonRecyclerView = (RecyclerView) view.findViewById(R.id.button_holder);

        // Two buttons per row; the adapter keeps them ordered by view type.
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 2);

        buttonRecyclerView.setLayoutManager(layoutManager);

        buttonAdapter = new ButtonAdapter();
        buttonRecyclerView.setAdapter(buttonAdapter);

        LayoutInflater inflater = parentFragment.getLayoutInflater();
        exitStrategyButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
        exitStrategyButton.setText(R.string.EXIT_STRATEGY);
        // Clicks go through AccountChangeClickGuard to onExitStrategyClicked, which calls the
        // subclass's onExitStrategy.
        exitStrategyButton.setOnClickListener(new AccountChangeClickGuard(this::onExitStrategyClicked));

        buttonSectionHelper = new ClarificationUiLogic(view, -1);
    }

    /**
     * With an account id the position comes from that account's portfolio, falling back to its
     * fund position when empty; without one it is the record's own position. Returns null when the
     * store or account is not found. For example, account "U1" with position "" and fund position
     * "5" gives "5".
     */
    public static String resolvePositionValue(Record rec, String accountId) {
        String position = null;
        if (StringUtils.isNotEmpty(accountId)) {
            PortfolioStore portfolioStore = PortfolioStore.of(rec);
            if (portfolioStore != null) {
                AccountPortfolio ap = portfolioStore.findById(accountId);
                if (ap != null) {
                    position = ap.getPosition();
                    if (StringUtils.isEmpty(position)) {
                        position = ap.getFundPosition();
                    }
                }
            }
        } else {
            position = rec.position();
        }

        return position;
    }

    public final View.OnClickListener positionToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The wrapper is looked up on each click and nothing happens if the layout lacks it,
            // so the flag and chevron change only together with visibility.
            View wrapper = getWrapperView(PositionSectionBase.this).findViewById(R.id.position_section_wrapper);
            if (wrapper != null) {
                if (isPositionExpanded(PositionSectionBase.this)) {
                    setPositionExpanded(PositionSectionBase.this, false);
                    wrapper.setVisibility(View.GONE);
                    getChevronView(PositionSectionBase.this).setDirection(Chevron.Direction.DOWN);
                } else {
                    setPositionExpanded(PositionSectionBase.this, true);
                    wrapper.setVisibility(View.VISIBLE);
                    getChevronView(PositionSectionBase.this).setDirection(Chevron.Direction.UP);
                }
            }
        }
    };

    /**
     * Static accessors through which the anonymous listener reaches this instance's fields.
     */
    public static View getWrapperView(PositionSectionBase positionSectionBase) {
        return positionSectionBase.wrapperView;
    }

    public static ChevronView getChevronView(PositionSectionBase positionSectionBase) {
        return positionSectionBase.chevronView;
    }

    public static boolean isPositionExpanded(PositionSectionBase positionSectionBase) {
        return positionSectionBase.positionExpanded;
    }

    public static void setPositionExpanded(PositionSectionBase positionSectionBase, boolean value) {
        positionSectionBase.positionExpanded = value;
    }

    public ButtonAdapter getButtonAdapter() {
        return buttonAdapter;
    }

    /**
     * Subclasses can override this to build a different sheet; this one passes null as the last
     * argument.
     */
    public TwsBottomSheetDialogFragment createPnLComputationSheet(String field, String account) {
        return PnLComputationBottomSheetFragment.newInstance(field, account, null);
    }

    public void refreshButtons() {
        buttonSectionHelper.resendPending();
    }

    public abstract void onExitStrategy();

    private void onExitStrategyClicked(View view) {
        onExitStrategy();
    }

    public final void onZigzagClick(View view) {
        // Field codes: average price "A", unrealized "U", daily "D"; any other view id throws
        // IllegalArgumentException.
        int id = view.getId();
        String field;
        if (id == R.id.avg_px) {
            field = "A";
        } else if (id == R.id.unrl_pnl) {
            field = "U";
        } else if (id == R.id.daily_pnl) {
            field = "D";
        } else {
            throw new IllegalArgumentException("No field id exist to this view.");
        }

        // No sheet is shown without currentRecord. Its login is passed as the account.
        if (currentRecord != null) {
            TwsBottomSheetDialogFragment sheet = createPnLComputationSheet(field, currentRecord.getContractKey());
            sheet.show(parentFragment.getSupportFragmentManager(), "");
        }
    }

    @Override
    public void bindRecord(Record rec, int orderBookMode, String displaySymbol, String newAvgPx, String newMktVal,
            String newDailyPnl, String newUnrlPnl, String newCstBas, String newRRLPnl) {
        // Stored before binding so onZigzagClick opens sheets for the record now shown.
        setCurrentRecord(rec);
        super.bindRecord(rec, orderBookMode, displaySymbol, newAvgPx, newMktVal, newDailyPnl, newUnrlPnl, newCstBas, newRRLPnl);
        if (positionHolderView != null) {
            // displaySymbol is tested as the position: zero hides the holder and non-zero shows
            // it.
            if (!PositionUtils.isNonZero(displaySymbol)) {
                positionHolderView.setVisibility(View.GONE);
            } else {
                positionHolderView.setVisibility(View.VISIBLE);
            }
        }

        // Decimals are only ever set to 2 here; a later record without this flag does not reset
        // them.
        if (rec.showsTwoDecimals()) {
            getMktValRow().setDecimals(2);
            getUnrlPnlRow().setDecimals(2);
            getCstBasRow().setDecimals(2);
            if (getRrlPnlRow() != null) {
                getRrlPnlRow().setDecimals(2);
            }
            if (getDailyPnlRow() != null) {
                getDailyPnlRow().setDecimals(2);
            }
        }
        String clarification = rec.positionClarification();
        // An empty clarification does not hide an earlier one; only non-empty text is shown.
        if (StringUtils.isNotEmpty(clarification)) {
            buttonSectionHelper.show(clarification, ContractClarificationOrigin.POSITION);
        }
    }
}
