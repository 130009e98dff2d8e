/*
 * Keeps the set of market data fields a portfolio table subscribes, along with viewport positions
 * that subclasses maintain. buildColumns starts from the fixed base set and adds the subclass's
 * getRows fields. It then adds feature-gated fields, impact-build fields and the contract-details
 * eligibility flags. refreshColumns rebuilds the set and calls onColumnsChanged only when the set
 * differs and the subclass is active. The status flag text comes from PortfolioTableLogic's static
 * appenders.
 */
package ui.portfolio.table;

import app.contracts.ContractDetailsOpener;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.Collection;

public abstract class ColumnSetBase {

	public static final IntFlags baseColumns = new IntFlags(
			MarketDataField.FIELD_0_ALIAS,
			MarketDataField.FIELD_48,
			MarketDataField.FIELD_14,
			MarketDataField.FIELD_15,
			MarketDataField.FIELD_16,
			MarketDataField.FIELD_18,
			MarketDataField.FIELD_19,
			MarketDataField.FIELD_46,
			MarketDataField.FIELD_23,
			MarketDataField.FIELD_50,
			MarketDataField.FIELD_437,
			MarketDataField.FIELD_135,
			MarketDataField.FIELD_447,
			MarketDataField.FIELD_470,
			MarketDataField.FIELD_471,
			MarketDataField.FIELD_162,
			MarketDataField.FIELD_478,
			MarketDataField.FIELD_184,
			MarketDataField.FIELD_469,
			MarketDataField.FIELD_565);

	/**
	 * Row indices of the visible window. Subclasses keep the end at start plus height minus one,
	 * and keep the last requested start so it can be compared with the start the server returns.
	 */
	public int m_viewportEndPosition;
	public int m_lastRequestedViewportPosition;
	public int m_viewportPosition;

	/**
	 * Built by a field initializer, so getRows runs before any subclass constructor body and must
	 * not depend on subclass instance fields.
	 */
	public IntFlags columns = buildColumns();

	public abstract Collection getRows();

	public void appendStatusFlags(StringBuilder sb) {
		PortfolioTableLogic.appendUserFlag(sb);
		PortfolioTableLogic.appendZFlag(sb);
		PortfolioTableLogic.appendMarginFlag(sb);
	}

	/**
	 * Flags are appended in a fixed order: user, then zero-position, then margin.
	 */
	public final String getFlagsText() {
		StringBuilder sb = new StringBuilder();
		appendStatusFlags(sb);
		return sb.toString();
	}

	public IntFlags buildColumns() {
		final IntFlags tmpColumns = new IntFlags(baseColumns);
		tmpColumns.addAll(getRows());
		final AllowedFeatures subscriptionFeature = ConnectionController.getInstance().getSubscriptionManager();

		if (subscriptionFeature.isPositionContextEnabled()) {
			tmpColumns.add(MarketDataField.FIELD_186);
		}
		if (subscriptionFeature.isShowPositionAggregationContextEnabled()) {
			tmpColumns.add(MarketDataField.FIELD_224);
		}
		if (subscriptionFeature.isShowPositionValuesEnabled()) {
			tmpColumns.add(MarketDataField.FIELD_228);
		}

		// extra fields requested for impact builds
		if (AllowedFeatures.isImpactBuild()) {
			tmpColumns.add(MarketDataField.FIELD_455);
			tmpColumns.add(MarketDataField.FIELD_18);
			tmpColumns.add(MarketDataField.FIELD_14);
			tmpColumns.add(MarketDataField.FIELD_15);
			tmpColumns.add(MarketDataField.FIELD_16);
			tmpColumns.add(MarketDataField.FIELD_51);
		}
		tmpColumns.addFlags(ContractDetailsOpener.buildEligibilityRules());
		return tmpColumns;
	}

	public IntFlags getColumns() {
		return columns;
	}

	public abstract void onColumnsChanged();

	public void refreshColumns() {
		final IntFlags newColumns = buildColumns();
		// An unchanged set does nothing. When inactive, the new set is stored without a callback
		// and the next subscription reads it through getColumns.
		if (MarketDataField.flagsDiffer(columns, newColumns)) {
			columns = newColumns;
			if (isActive()) {
				onColumnsChanged();
			}
		}
	}

	public abstract boolean isActive();

	public void onReset() {

	}
}
