/*
 * Shows the position section of the contract details screen and its action buttons. setupColumns
 * builds compact and full field sets from the static bases: ask for bonds or last otherwise, plus
 * feature-dependent columns. getColumnSet picks one of them by expansion state. refresh binds the
 * record and hides the section when there is nothing to show; otherwise it updates the title, the
 * actions when expanded, and the value row. PositionActions creates its buttons once and sets or
 * clears them in fixed adapter slots on each value update.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.CloseSideBottomSheet;
import atws.activity.contractdetails.PositionRowView;
import atws.activity.contractdetails.PositionSectionBase;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import app.bridge.ConnectionClient;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.ConnectionController;
import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

import portfolio.PositionUtils;

import text.TextUtil;

import utils.Logger2;

public class PositionSection extends ZigzagTooltipSection
{
	/**
	 * Supplies this section's settings key and title resource.
	 */
	public static AppSettings persistentDefaults = AppSettings.POSITION;
	public static final IntFlags fullColumnSet;
	public static final IntFlags compactColumnSet;

	public IntFlags fullColumns;
	public IntFlags compactColumns;
	public PositionRowView positionValueHelper;
	public PositionActions actions;
	public TextView sectionTitle;

	static {
		fullColumnSet = new IntFlags(
				MarketDataField.FIELD_POSITION, MarketDataField.FIELD_AVERAGE_COST, MarketDataField.FIELD_REALIZED_PNL,
				MarketDataField.FIELD_UNREALIZED_PNL, MarketDataField.FIELD_PREVIOUS_CLOSE, MarketDataField.FIELD_CALENDAR_PNL,
				MarketDataField.FIELD_DAILY_PNL, MarketDataField.FIELD_POSITION_DISPLAY, MarketDataField.FIELD_IBALGO_TYPE, MarketDataField.FIELD_INSTRUMENT_TYPE);
		// The collapsed set starts with the position display field only. Price, market-value and
		// feature columns are added per instance.
		compactColumnSet = new IntFlags(MarketDataField.FIELD_POSITION_DISPLAY);
	}

	public PositionSection(ViewGroup parent, ContractDetailsHost host, SymbolInfo symbolInfo, boolean visible)
	{
		super(persistentDefaults.key(), parent, host, symbolInfo, R.layout.contract_details_section_position,
				ResourceStrings.getString(persistentDefaults.titleResId()), visible);
	}

	@Override
	public void refresh(Record rec)
	{
		bindRecord(rec);
		// A hidden section stops here, so the title, actions and value row are not updated.
		if (applyVisibility(rec)) {
			return;
		}

		int orderType = BaseUIUtil.getOrderTypeFromRecord(rec, rec.marketDataAvailability(), false);

		// Physical-delivery contracts get a different title.
		sectionTitle.setText(rec.isPhysicalDelivery() ? R.string.POSITION_DELIVERY : R.string.POSITION);
		// Actions are bound only while the section is expanded.
		if (isExpanded()) {
			actions.bind(rec, orderType);
		}
		if (positionValueHelper != null) {
			positionValueHelper.bind(rec, orderType);
		}
		finishUpdate();
	}

	public final boolean applyVisibility(Record rec)
	{
		String positionText = PositionRowView.getDisplaySymbol(rec);
		// Hidden only when both paths fail: either there is no delivery or the section is
		// disabled, and either the position text is zero or supportCymeRex holds. Example:
		// delivery present but section disabled, non-zero position, supportCymeRex false gives
		// shown.
		boolean needHide = (!hasDelivery(rec) || !isEnabled()) &&
				(!PositionUtils.isNonZero(positionText) || ContractDetailsActivity2.supportCymeRex(rec));
		// Visibility is written only when it differs from the current one.
		if (getSectionView().getVisibility() != (needHide ? View.GONE : View.VISIBLE)) {
			getSectionView().setVisibility(needHide ? View.GONE : View.VISIBLE);
		}
		return needHide;
	}

	@Override
	public void releaseSubscriptions()
	{
		// Buttons are refreshed before the base release.
		actions.refreshButtons();
		super.releaseSubscriptions();
	}

	@Override
	public IntFlags getColumnSet()
	{
		return isExpanded() ? fullColumns : compactColumns;
	}

	@Override
	public void setupColumns(Object secType)
	{
		View sectionView = getSectionView();
		// Starts hidden; refresh shows it once applyVisibility allows.
		sectionView.setVisibility(View.GONE);
		positionValueHelper = new PositionRowView(sectionView);

		// Each instance starts from the static bases and adds its own fields below.
		compactColumns = new IntFlags(compactColumnSet);
		fullColumns = new IntFlags(fullColumnSet);
		SecType currentSecType = SecType.fromCode(symbolInfo().getSecType());

		// Bonds show ask where other types show last.
		if (SecType.isBond(currentSecType)) {
			compactColumns.add(MarketDataField.FIELD_ASK);
			fullColumns.add(MarketDataField.FIELD_ASK);
		} else {
			compactColumns.add(MarketDataField.FIELD_LAST);
			fullColumns.add(MarketDataField.FIELD_LAST);
		}

		// Each optional column goes into both sets, so compact and full differ only in their base
		// fields.
		if (ConnectionClient.getInstance2().showMarketValue()) {
			compactColumns.add(MarketDataField.FIELD_MARKET_VALUE);
			fullColumns.add(MarketDataField.FIELD_MARKET_VALUE);
		}

		ConnectionController connection = ConnectionController.getInstance();

		if (connection.getFeatures().showImpliedVolatility()) {
			compactColumns.add(MarketDataField.FIELD_OPTIONS_IMPLIED_VOLATILITY);
			fullColumns.add(MarketDataField.FIELD_OPTIONS_IMPLIED_VOLATILITY);
		}

		if (connection.getFeatures().showOpenPrice()) {
			compactColumns.add(MarketDataField.FIELD_OPEN_PRICE);
			fullColumns.add(MarketDataField.FIELD_OPEN_PRICE);
		}

		if (connection.getFeatures().showStrikePrice()) {
			compactColumns.add(MarketDataField.FIELD_STRIKE_PRICE);
			fullColumns.add(MarketDataField.FIELD_STRIKE_PRICE);
		}
	}

	@Override
	public View createSectionView(String headerText)
	{
		View view = super.createSectionView(headerText);
		sectionTitle = (TextView)view.findViewById(R.id.sectionTitle);
		ViewGroup wrapper = (ViewGroup)view.findViewById(R.id.sectionTitleExtraContainer);
		// The position value layout is inflated into the title's extra container and attached
		// there.
		LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_position_value, wrapper);

		return view;
	}

	@Override
	public void setupViews()
	{
		super.setupViews();
		// actions exists only after setupViews; refresh and releaseSubscriptions dereference it.
		actions = new PositionActions(getSectionView(), host());
	}

	/**
	 * Adapter slots: 1 close side, 2 roll, 3 exercise, 4 close position, 5 exit strategy, 6
	 * delivery, 8 exchange; null is passed for a slot whose condition fails.
	 */
	public class PositionActions extends PositionSectionBase
	{
		public final Button deliveryButton;
		public final Button exchangeButton;
		/**
		 * Non-null while the close-side sheet is showing; the dismiss result clears it.
		 */
		public CloseSideBottomSheet closeSideSheet;
		public Button closeSideButton;
		public Button closePositionButton;
		public Button rollButton;
		public Button exerciseButton;
		public final int secondaryTextColor;
		public final int buyColor;
		public final int sellColor;

		public PositionActions(View topLevelView, final ContractDetailsHost host)
		{
			super(topLevelView, host);

			closePositionButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.CLOSE_POSITION_, view -> openBuyOrder(host, view));
			closeSideButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.CLOSE_SIDE, view -> showCloseSideSheet(host, view));
			// Dismiss results arrive under this request key, registered against the host activity.
			host.getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID",
					(BaseActivity) host, (requestKey, result) -> onCloseSideDismissed(requestKey, result));
			rollButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.ROLL_POSITION, view -> onRollClicked(view));
			exerciseButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.EXERCISE_LAPSE_SHORT, view -> onExerciseClicked(view));
			// The exercise, delivery and exchange slots start from currentRecord at construction;
			// updateValueText recomputes them.
			getButtonAdapter().setButton(3, PositionUtils.canExercise(currentRecord) ? exerciseButton : null);

			deliveryButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.DELIVERY, view -> onDeliveryClicked(view));
			getButtonAdapter().setButton(6, !PositionSection.this.hasDelivery(currentRecord) ? null : deliveryButton);

			exchangeButton = createActionButton(host, R.layout.contract_details_section_position_button,
					R.string.EXCHANGE_POSITION, view -> onExchangeClicked(view));
			getButtonAdapter().setButton(8, PositionUtils.canExchange(currentRecord) ? exchangeButton : null);

			secondaryTextColor = BaseUIUtil.resolveColor(topLevelView.getContext(), R.attr.secondary_text);
			buyColor = BaseUIUtil.resolveColor(topLevelView.getContext(), R.attr.buy_blue_100);
			sellColor = BaseUIUtil.resolveColor(topLevelView.getContext(), R.attr.common_red_100);
		}

		private static void openBuyOrder(final ContractDetailsHost host, View view)
		{
			// Close position creates an order with side 'B' and flag true.
			host.createOrder('B', true, null);
		}

		private void onRollClicked(View view)
		{
			PositionSection.this.host().rollPosition();
		}

		private void onExerciseClicked(View view)
		{
			PositionSection.this.host().exerciseOption();
		}

		@Override
		public void onExitStrategy()
		{
			PositionSection.this.host().exitStrategy(null);
		}

		public final Button createActionButton(ContractDetailsHost host, int btnLayoutId, int btnTextId,
				final View.OnClickListener listener)
		{
			// Inflated with no parent; the button adapter places it later.
			Button button = (Button)host.getLayoutInflater().inflate(btnLayoutId, null);
			button.setText(btnTextId);
			button.setOnClickListener(listener);
			return button;
		}

		public final void showCloseSideSheet(final ContractDetailsHost host, View view)
		{
			// A second tap while the sheet is open is logged and ignored.
			if (closeSideSheet == null) {
				closeSideSheet = new CloseSideBottomSheet();
				closeSideSheet.show(host.getSupportFragmentManager(), "close_side");
			} else {
				Logger2.log("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.");
			}
		}

		public final void onCloseSideDismissed(String requestKey, Bundle result) {
			closeSideSheet = null;
		}

		@Override
		public void updateValueText(String pl, boolean updateStrategy)
		{
			super.updateValueText(pl, updateStrategy);

			boolean hasPosition = currentRecord != null && currentRecord.hasPosition();
			// Negative P&L is detected by a leading minus sign; a null value counts as
			// non-negative.
			boolean plIsNegative = pl != null && pl.startsWith("-");
			// No position gives secondary text; non-negative P&L gives the sell colour and
			// negative gives the buy colour. Example: a position with pl "-12.5" gives buyColor.
			int color = !hasPosition
					? secondaryTextColor
					: !plIsNegative
					? sellColor
					: buyColor;

			// For a disposed record no button changes, though the base update has already run.
			if (currentRecord != null && currentRecord.isDisposed()) {
				return;
			}

			closePositionButton.setTextColor(color);
			getButtonAdapter().setButton(4, hasPosition ? closePositionButton : null);

			closeSideButton.setTextColor(color);
			getButtonAdapter().setButton(1, hasPosition ? closeSideButton : null);

			rollButton.setTextColor(color);
			getButtonAdapter().setButton(2, OrderHelper.canShowFlag(currentRecord) ? rollButton : null);

			getButtonAdapter().setButton(3, PositionUtils.canExercise(currentRecord) ? exerciseButton : null);
			getButtonAdapter().setButton(6, PositionSection.this.hasDelivery(currentRecord) ? deliveryButton : null);
			getButtonAdapter().setButton(8, PositionUtils.canExchange(currentRecord) ? exchangeButton : null);

			// While the account is changing, the exit-strategy slot is left as is and the skip is
			// logged.
			if (!ConnectionController.getInstance().isAccountChanging()) {
				getButtonAdapter().setButton(5, hasPosition && PositionUtils.isExitStrategyAvailable(currentRecord)
						? exitStrategyButton
						: null);
			} else {
				Logger2.log("onRecordChanged ignored - AccountChangePending");
			}
		}

		@Override
		public void bind(Record rec, int orderType)
		{
			super.bind(rec, orderType);
			// After the base bind, slot 1 holds close side only when days to expiry is present,
			// replacing whatever the base bind set.
			boolean hasDaysToExpiry = TextUtil.isNotEmpty(rec.daysToExpiry());
			getButtonAdapter().setButton(1, hasDaysToExpiry ? closeSideButton : null);
		}

		public final void onDeliveryClicked(View view)
		{
			PositionSection.this.host().onDeliveryIntent();
		}

		public final void onExchangeClicked(View view)
		{
			PositionSection.this.host().onExchangePosition();
		}
	}
}
