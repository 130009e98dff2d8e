/*
 * Runs a chart-backed exit-strategy screen where the user sets a profit-taker price and a
 * stop-loss price for a parent order or a position. attachToActivity wires the panel to the
 * activity's ExitStrategySubscription and builds two OrderLevelPanel rows, each reading and
 * writing one AttachOrderHelper from that subscription. Price changes come from step buttons,
 * spinner picks, typed values or dragged chart lines; each updates the helper, redraws its row and
 * either syncs the chart orders or asks for probabilities. The parent order or position supplies
 * the size and currency used in the profit/loss text, and updateButtons gates the rows and action
 * buttons. attachToActivity must run before the other methods, because they all rely on
 * m_subscription and the two rows.
 */
package atws.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import d7.OrderTypeSupplier;
import app.resources2.ResourceStrings;
import app.study.ChartLine;

import atws.activity.contractdetails.PositionSectionBase;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.activity.orders.OrderDataAccessor;
import atws.shared.activity.orders.SymbolOrderController;
import atws.shared.chart.BaseChartPage;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.PriceFormatter;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.ui.editor.PriceAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import control.MktDataAvailability;
import control.PriceRule;
import control.Record;
import control.Side;

import app.navigation.OptionsNavigator;
import orders.OrderRecord3;
import orders.OrderRulesResponse;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;

import portfolio.PartitionFlags;

import text.StringUtils;

import java.text.NumberFormat;

import utils.Logger2;
import utils.NumberUtils;

public class ExitStrategyTraderPanel extends BaseChartPage {

	/**
	 * Market data fields requested by the OrderTypeSupplier that attachToActivity creates when the
	 * subscription has no quote data yet.
	 */
	public static final IntFlags columns = new IntFlags( MarketDataField.FIELD_0_ALIAS, MarketDataField.FIELD_0, MarketDataField.FIELD_72, MarketDataField.FIELD_93, MarketDataField.FIELD_100,
			MarketDataField.FIELD_1, MarketDataField.FIELD_2, MarketDataField.FIELD_3, MarketDataField.FIELD_4, MarketDataField.FIELD_5, MarketDataField.FIELD_6, MarketDataField.FIELD_8, MarketDataField.FIELD_9,
			MarketDataField.FIELD_15, MarketDataField.FIELD_16, MarketDataField.FIELD_51, MarketDataField.FIELD_18, MarketDataField.FIELD_14, MarketDataField.FIELD_19, MarketDataField.FIELD_424,
			MarketDataField.FIELD_426, MarketDataField.FIELD_162, MarketDataField.FIELD_10, MarketDataField.FIELD_12, MarketDataField.FIELD_565, MarketDataField.FIELD_478, MarketDataField.FIELD_578 );
	/**
	 * Portfolio partition keys passed with columns to that same OrderTypeSupplier.
	 */
	public static final PartitionFlags portfolioKeys = new PartitionFlags( "fp", "p", "ap" );
	private ExitStrategyActivity m_exitActivity;
	/**
	 * Zero switches the panel to position mode. loadParentOrder then reads the position from the
	 * record, each price edit is pushed past the other row's price by adjustAttachPrice, and
	 * addDeltaToPrice skips its clamp against the exchange value.
	 */
	private long m_conid;
	private String m_referenceKey;
	/**
	 * Multiplied by the price offset to give the profit/loss amount. It stays 0 until
	 * loadParentOrder finds a parent order size or a parseable position.
	 */
	private double m_activeSize;
	/**
	 * Text shown next to the profit/loss amount, either the parent order currency or the record
	 * summary. It starts empty so the row can render before loading.
	 */
	private String m_orderSummary = "";
	private SymbolOrderController m_orderController;
	private View m_priceHeaderView;
	private OrderLevelPanel m_profitTaker;
	private OrderLevelPanel m_stopLoss;
	private View.OnClickListener m_headerClickListener;
	private View m_disclaimerView;
	private View m_advancedButton;
	private View m_ordersButton;
	/**
	 * Assigned in attachToActivity. Every row and button reads order data, rules and the chart
	 * model through it.
	 */
	private ExitStrategySubscription m_subscription;

	/**
	 * One editable row. The profitTaker flag picks the layout id, the line color, the labels and
	 * which helper the subscription hands back.
	 */
	class OrderLevelPanel {
		private final View m_priceLabel;
		private final ExitStrategyPriceEditor m_priceEditor;
		private final View m_priceUpButton;
		private final View m_priceDownButton;
		private final TextView m_profitLossValue;
		private final TextView m_profitLossLabel;
		private final TextView m_priceOffsetText;
		private final View m_triangleView;
		private final TriangleDrawable m_triangleDrawable;
		public final View m_rowContainer;
		private final TextView m_probabilityValue;
		private final View m_probabilityPanel;
		private final AttachOrderHelper m_attachOrderPrice;
		private final SwitchCompat m_attachOrderSwitch;
		private final int m_lineColor;
		private PriceAdapter m_priceAdapter;
		/**
		 * Raised only while setPriceText selects a value from code, so applyPriceSelection ignores
		 * the resulting selection event instead of treating it as a user edit.
		 */
		private boolean m_ignoreSelectionEvents;

		/**
		 * Press-and-hold auto-repeat for a step button. The first step is applied at once; repeats
		 * start after 400 ms, each repeat shortens the delay by 20% down to 50 ms and grows the
		 * step by 7%. For example, delays go 320, 256, 204.8 ms and reach the 50 ms floor on the
		 * 10th repeat. The step, truncated to int, stays 1 until the 12th repeat (1.07^11 ≈ 2.1).
		 */
		class RepeatTouchListener implements View.OnTouchListener {

			Handler m_handler = new Handler();
			final boolean m_increase;
			double m_delayMsec = 400;
			double m_increment = 1;
			private final Runnable m_handlerRunnable = new Runnable() {
				// Stops repeating once the press is released or the button is disabled. The next
				// run is scheduled before the delta is applied, so the spacing does not depend on
				// how long the update takes.
				public void run() {
					if (m_pressedView == null || !m_pressedView.isEnabled())
						return;
					m_delayMsec = Math.max( m_delayMsec * .8, 50 );
					m_handler.postDelayed( this, (long) m_delayMsec );
					addDeltaToPrice( m_increase, (int) m_increment );
					m_increment *= 1.07;
				}
			};
			private View m_pressedView;

			RepeatTouchListener( boolean increase ) {
				m_increase = increase;
			}

			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				switch( event.getAction() ) {
					// Resets the acceleration and drops any pending repeat, so a new press never
					// runs two repeat chains at once.
					case MotionEvent.ACTION_DOWN: {
						m_increment = 1;
						m_delayMsec = 400;
						m_handler.removeCallbacks( m_handlerRunnable );
						m_handler.postDelayed( m_handlerRunnable, 400 );
						m_pressedView = v;
						m_pressedView.setPressed( true );
						addDeltaToPrice( m_increase, (int) m_increment );
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						if( isTouchOutside( v, event ) ) { // cancel if finger left the view
							// Stops the repeat and the pressed look but leaves m_pressedView set
							// until UP or CANCEL clears it. Moves inside the view return false.
							m_handler.removeCallbacks( m_handlerRunnable );
							if( m_pressedView != null )
								m_pressedView.setPressed( false );
							return true;
						}
						return false;
					}
					// Both the end of the gesture and a cancelled gesture stop the repeat and
					// forget the view.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						m_handler.removeCallbacks( m_handlerRunnable );
						if( m_pressedView != null )
							m_pressedView.setPressed( false );
						m_pressedView = null;
						return true;
					}
				}
				return false;
			}
		}

		/**
		 * Finds the row by id, then refreshes twice: once at the end of the constructor and once
		 * posted to run after the constructor returns.
		 */
		OrderLevelPanel( View parent, boolean profitTaker ) {
			m_rowContainer = parent.findViewById( profitTaker ? R.id.profit_taker : R.id.stop_loss );
			m_rowContainer.post( () -> {
				refreshDisplay();
			} );
			m_lineColor = BaseUIUtil.getColorFromView( parent, profitTaker ? R.attr.positive : R.attr.negative );
			m_attachOrderPrice = getSubscription().getPriceHolder( profitTaker );
			boolean checked = m_attachOrderPrice.isEnabled();
			m_attachOrderSwitch = m_rowContainer.findViewById( R.id.attach_order_switch );
			// The checked state is set before the listener is attached, so this initial value does
			// not fire onAttachSwitchChanged.
			m_attachOrderSwitch.setChecked( checked );
			applySwitchTint();
			m_attachOrderSwitch.setOnCheckedChangeListener( this::onAttachSwitchChanged );
			TextView label = m_rowContainer.findViewById( R.id.switch_label );
			label.setText( ResourceStrings.getString( profitTaker ? R.string.PROFIT_TAKER : R.string.STOP_LOSS ) );
			label.setOnClickListener( this::onLabelClick );
			m_profitLossLabel = m_rowContainer.findViewById( R.id.profit_loss_label );
			m_profitLossLabel.setText( ResourceStrings.getString( profitTaker ? R.string.PROFIT_ : R.string.LOSS_ ) );
			m_profitLossValue = m_rowContainer.findViewById( R.id.profit_loss_value );
			m_profitLossValue.setTextColor( m_lineColor );
			m_priceOffsetText = m_rowContainer.findViewById( R.id.price_offset );
			m_priceOffsetText.setTextColor( m_lineColor );
			m_triangleView = m_rowContainer.findViewById( R.id.triangle );
			m_triangleDrawable = new TriangleDrawable( m_lineColor );
			m_triangleView.setBackground( m_triangleDrawable );
			m_priceLabel = m_rowContainer.findViewById( R.id.price_label );
			m_priceEditor = m_rowContainer.findViewById( R.id.price_value );
			m_priceEditor.setCustomEnabled( true );
			m_priceEditor.setOnItemSelectedListener( this::onPriceItemSelected );
			m_priceEditor.setOnNonAdapterValueListener( this::onPriceTextEntered );
			m_priceUpButton = m_rowContainer.findViewById( R.id.price_up );
			m_priceUpButton.setOnTouchListener( new RepeatTouchListener( true ) );
			m_priceDownButton = m_rowContainer.findViewById( R.id.price_down );
			m_priceDownButton.setOnTouchListener( new RepeatTouchListener( false ) );
			m_probabilityPanel = m_rowContainer.findViewById( R.id.probability_panel );
			m_probabilityValue = m_rowContainer.findViewById( R.id.probability_value );
			refreshDisplay();
		}

		/**
		 * Moves the attached price by delta increments, using the increment for the current price.
		 * An unparseable current price is logged and ignored. Negative results clamp to 0 unless
		 * prices are fractional, and a zero left under disabled, non-fractional rules becomes one
		 * increment.
		 */
		private void addDeltaToPrice( boolean increase, int delta ) {
			PriceFormatter priceRule = getSubscription().getChart().getPriceRule();
			String attachOrderPriceStr = m_attachOrderPrice.getOrderPriceText();
			Double attachOrderPrice = priceRule.parseRuleValue( attachOrderPriceStr );
			if( attachOrderPrice == null ) {
				Logger2.debug( "addDeltaToPrice ignored: invalid attachOrderPriceStr=" + attachOrderPriceStr );
				return;
			}
			// May be null; the exchange clamp below is then skipped.
			Double exchange = priceRule.parseRuleValue( getSubscription().getOrderData().getExchange() );
			double increment = priceRule.getIncrement( attachOrderPrice );
			double deltaValue = delta * increment;
			double value = increase ? attachOrderPrice + deltaValue : attachOrderPrice - deltaValue;
			PriceRule pr = getSubscription().getOrderRules().getPriceRules();
			if( value < 0 && !pr.isFractional() )
				value = 0;
			if( (value == 0) && !pr.isEnabled() && !pr.isFractional() ) {
				value = priceRule.getIncrement( attachOrderPrice );
			}
			// Keeps the price from stepping onto or across the exchange value. Example: price 101,
			// exchange 100, increment 0.5. One step down gives 100.5, which is kept because 0.5 is
			// not below 0.25. The next step gives 100.0, and since 0 < 0.25 it becomes 100.5
			// again.
			if( getConid() != 0 && exchange != null ) {
				if( attachOrderPrice > exchange ) {
					if( !increase && ( (value - exchange) < (deltaValue / 2.) ) )
						value = exchange + priceRule.getIncrement( attachOrderPrice );
				} else {
					if( increase && ( (exchange - value) < (deltaValue / 2.) ) )
						value = exchange - priceRule.getIncrement( attachOrderPrice );
				}
			}
			String priceStr = priceRule.formatPrice( value );
			m_attachOrderPrice.setOrderPrice( priceStr );
			m_attachOrderPrice.setSentToServer( true );
			// In position mode the edited price is then kept on its side of the other row's price.
			if( getConid() == 0 ) {
				adjustAttachPrice();
			}
			refreshDisplay();
			// Sync runs after the refresh so the chart lines match the new price.
			getSubscription().syncChartOrders();
		}

		/**
		 * Keeps this row's price at least one increment of the other price beyond the other row's
		 * price. It does nothing when the other row is disabled or any of the three values fails
		 * to parse. Example: profit taker on a SELL order, stop at 95.00, increment 0.05: a profit
		 * taker below 95.05 is raised to 95.05.
		 */
		private void adjustAttachPrice() {
			AttachOrderHelper other = m_attachOrderPrice.isProfitTaker() ? getSubscription().getStopLossData() : getSubscription().getProfitTakerData();
			if( !other.isEnabled() ) {
				return;
			}
			PriceFormatter priceRule = getSubscription().getChart().getPriceRule();
			Double attachPrice = priceRule.parseRuleValue( m_attachOrderPrice.getOrderPriceText() );
			Double otherPrice = priceRule.parseRuleValue( other.getOrderPriceText() );
			Double exchange = priceRule.parseRuleValue( getSubscription().getOrderData().getExchange() );
			// The exchange value is only checked for null here; the bounds come from the other
			// row's price.
			if( attachPrice != null && otherPrice != null && exchange != null ) {
				double rule = priceRule.getIncrement( otherPrice );
				if( (m_attachOrderPrice.isProfitTaker() && Side.fromCode( m_attachOrderPrice.getAttachedOrder().getSideCode() ) == Side.SELL)
						|| (!m_attachOrderPrice.isProfitTaker() && Side.fromCode( m_attachOrderPrice.getAttachedOrder().getSideCode() ) == Side.BUY) ) {
					double currentExchangePrice = otherPrice + rule;
					if( attachPrice < currentExchangePrice ) {
						m_attachOrderPrice.setOrderPrice( priceRule.formatPrice( currentExchangePrice ) );
					}
				} else {
					double currentExchangePrice = otherPrice - rule;
					if( attachPrice > currentExchangePrice ) {
						m_attachOrderPrice.setOrderPrice( priceRule.formatPrice( currentExchangePrice ) );
					}
				}
			}
		}

		public void clearPriceFocus() {
			m_priceEditor.clearFocus();
		}

		/**
		 * Builds the adapter only once, when order rules are available. While rules are missing it
		 * stays null and each refreshDisplay tries again.
		 */
		private void initPriceAdapter() {
			if( m_priceAdapter == null ) {
				OrderRulesResponse response = getSubscription().getOrderRules();
				if( response != null ) {
					PriceRule rule = response.getPriceRules();
					OrderRecord3 attachedOrder = m_attachOrderPrice.getAttachedOrder();
					// Uses the attached order's price, parsed through the rules' display value, or
					// 0.01 when there is no attached order.
					double orderIncrement = attachedOrder != null ? rule.parseAny( response.getDisplayValueForPrice( attachedOrder.getPriceString() ) ).getPriceValue() : 0.01;
					m_priceAdapter = new PriceAdapter( m_exitActivity, rule, orderIncrement );
					m_priceEditor.setAdapter( m_priceAdapter );
				}
			}
		}

		/**
		 * Axis 0 and 1 are the event's x and y relative to the view. Points exactly on the edge
		 * count as inside.
		 */
		private boolean isTouchOutside( View v, MotionEvent event ) {
			int height = v.getMeasuredHeight();
			int width = v.getMeasuredWidth();
			float x = event.getAxisValue( 0 );
			float y = event.getAxisValue( 1 );
			return x < 0 || x > width || y < 0 || y > height;
		}

		/**
		 * Enabling or disabling a row changes whether preview is possible, so the buttons are
		 * re-evaluated before the chart and row refresh.
		 */
		private void onAttachSwitchChanged( CompoundButton buttonView, boolean isChecked ) {
			m_attachOrderPrice.setEnabled( isChecked );
			if( getConid() == 0 ) {
				adjustAttachPrice();
			}
			updateButtons();
			getSubscription().syncChartOrders();
			refreshDisplay();
		}

		/**
		 * Toggling the switch fires onAttachSwitchChanged, so a label tap follows the same path as
		 * a direct switch tap.
		 */
		private void onLabelClick( View v ) {
			m_attachOrderSwitch.toggle();
		}

		/**
		 * A spinner pick applies the price, commits and drops focus, then asks the subscription
		 * for probabilities.
		 */
		private void onPriceItemSelected( TwsSpinnerEditor editor, int index ) {
			Logger2.logVerbose( "onItemSelected: " + editor.getSelection(), true );
			applyPriceSelection();
			m_priceEditor.commit();
			m_priceEditor.clearFocus();
			flushSubscription();
		}

		/**
		 * A typed value is only committed and redrawn here. Chart sync and the probability request
		 * are not triggered on this path.
		 */
		private void onPriceTextEntered( CharSequence value ) {
			Logger2.logVerbose( "onNonAdapterValueSelected: " + value, true );
			m_priceEditor.commit();
			m_priceEditor.clearFocus();
			refreshDisplay();
		}

		/**
		 * Called from the chart adapter while a trader line is dragged. The helper takes its price
		 * from the line before the row redraws.
		 */
		public void onChartLineDragged( ChartTraderLine line ) {
			PriceFormatter priceRule = getSubscription().getChart().getPriceRule();
			m_attachOrderPrice.onChartLineMoved( line, priceRule );
			refreshDisplay();
			flushSubscription();
		}

		/**
		 * Runs the same post-edit steps as addDeltaToPrice for a spinner value. Selections fired
		 * by setPriceText and null selections are ignored.
		 */
		private void applyPriceSelection() {
			if( m_ignoreSelectionEvents )
				return;
			Double orderPrice = m_priceEditor.getSelection();
			if( orderPrice == null ) {
				return;
			}
			PriceFormatter priceRule = getSubscription().getChart().getPriceRule();
			m_attachOrderPrice.setOrderPrice( priceRule.formatPrice( orderPrice ) );
			m_attachOrderPrice.setSentToServer( true );
			if( getConid() == 0 ) {
				adjustAttachPrice();
			}
			refreshDisplay();
			getSubscription().syncChartOrders();
		}

		/**
		 * Only the switch is gated; visibility of the price controls is still decided by
		 * refreshDisplay.
		 */
		public void setRowEnabled( boolean enabled ) {
			m_attachOrderSwitch.setEnabled( enabled );
		}

		private void setPriceText( String priceStr ) {
			m_ignoreSelectionEvents = true;
			m_priceEditor.setSelection( priceStr );
			m_ignoreSelectionEvents = false;
		}

		/**
		 * Two states, unchecked and checked. The thumb goes from gray to the row color, and the
		 * track from light gray to a 50% blend of the row color and light gray.
		 */
		private void applySwitchTint() {
			int[][] states = {
					new int[]{ -android.R.attr.state_checked },
					new int[]{ android.R.attr.state_checked }
			};
			int[] thumbColors = new int[]{
					Color.GRAY,
					m_lineColor
			};
			int[] trackColors = new int[]{
					Color.LTGRAY,
					ColorUtils.blendARGB( m_lineColor, Color.LTGRAY, 0.5f )
			};
			DrawableCompat.setTintList(
					DrawableCompat.wrap( m_attachOrderSwitch.getThumbDrawable() ),
					new ColorStateList( states, thumbColors )
			);
			DrawableCompat.setTintList(
					DrawableCompat.wrap( m_attachOrderSwitch.getTrackDrawable() ),
					new ColorStateList( states, trackColors )
			);
		}

		/**
		 * Does nothing without an attached order. The row's price controls are shown only when the
		 * price text is non-blank and the helper is enabled.
		 */
		private void refreshDisplay() {
			OrderRecord3 attachedOrder = m_attachOrderPrice.getAttachedOrder();
			if( attachedOrder != null ) {
				initPriceAdapter();
				String value = attachedOrder.getPriceString();
				ChartTraderModel chart = getSubscription().getChart();
				boolean priceStringOk = StringUtils.isNotBlank( value );
				boolean showRow = priceStringOk && m_attachOrderPrice.isEnabled();
				ChartLine line = chart.getMode() != ChartView.Mode.exitStrategyNoParabola ? m_attachOrderPrice.getChartLine() : null; // hide labels with probabilities when we have no Parabolas
				// The probability panel has three states: visible with the line's text, invisible
				// but keeping its space when there is no line, or gone when the row is hidden.
				if( showRow && line != null ) {
					m_probabilityValue.setText( line.getText() );
					m_probabilityPanel.setVisibility( View.VISIBLE );
				} else if( showRow ) {
					m_probabilityPanel.setVisibility( View.INVISIBLE );
				} else {
					m_probabilityPanel.setVisibility( View.GONE );
				}
				BaseUIUtil.setVisibleOrGone( m_triangleView, showRow );
				BaseUIUtil.setVisibleOrGone( m_profitLossValue, showRow );
				BaseUIUtil.setVisibleOrGone( m_priceOffsetText, showRow );
				BaseUIUtil.setVisibleOrGone( m_priceEditor, showRow );
				BaseUIUtil.setVisibleOrGone( m_priceUpButton, showRow );
				BaseUIUtil.setVisibleOrGone( m_priceDownButton, showRow);
				// Re-enabled on each refresh. A held button's repeat ends only when the press ends
				// or the view is disabled elsewhere.
				m_priceUpButton.setEnabled( true );
				m_priceDownButton.setEnabled( true );
				BaseUIUtil.setVisibleOrGone( m_profitLossLabel, showRow );
				BaseUIUtil.setVisibleOrGone( m_priceLabel, showRow );
				OrderDataAccessor order = getSubscription().getOrderData();
				// Profit/loss is computed only when order data exists and both the exchange value
				// and the price parse; otherwise the previous texts remain.
				if( order != null && showRow ) {
					setPriceText( value );
					PriceFormatter priceRule = chart.getPriceRule();
					Double exchange = priceRule.parseRuleValue( order.getExchange() );
					Double orderPrice = priceRule.parseRuleValue( value );
					if( exchange != null && orderPrice != null ) {
						double diff = orderPrice - exchange;
						boolean side = Side.fromCode( order.side() ).isSell();
						// side=N  diff>0  -> profit taker
						// side=S  diff<0  -> profit taker
						// side=N  diff<0  -> stop loss
						// side=S  diff>0  -> stop loss
						boolean isProfitTaker = side ^ (diff >= 0);
						// Example: buy order, exchange 100, price 105 gives diff 5, so the row is
						// a profit taker with a north triangle and an offset of 5.
						m_triangleDrawable.setDirection( diff >= 0 ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH );
						m_triangleView.invalidate();
						m_profitLossLabel.setText( ResourceStrings.getString( isProfitTaker ? R.string.PROFIT_ : R.string.LOSS_ ) );
						double entryPrice = Math.abs( diff );
						String offsetText = priceRule.formatPrice( entryPrice );
						m_priceOffsetText.setText( offsetText );
						// Continuing the example with an active size of 200 gives 1000, formatted
						// with two decimals before trimming.
						double profitLoss = m_activeSize * entryPrice;
						String profitLossText = getSizeFormat().format( profitLoss );
						// Only a literal trailing ".00" is removed. A value such as 12.50 keeps
						// both decimals.
						if( profitLossText.endsWith( ".00" ) ) {
							profitLossText = profitLossText.substring( 0, profitLossText.length() - 3 );
						}
						// In right-to-left layouts the summary goes before the amount.
						String profitLossDisplay = BaseUIUtil.isRtl() ? m_orderSummary + " " + profitLossText : profitLossText + " " + m_orderSummary;
						m_profitLossValue.setText( profitLossDisplay );
						// The helper receives the same text the row shows.
						m_attachOrderPrice.setStatus( isProfitTaker, profitLossDisplay );
						m_attachOrderPrice.setCancelled( StringUtils.equalsIgnoreCase( attachedOrder.getOrderTypeCode(), OrderTypeToken.LIMIT.getCode() ) );
					}
				}
				// Visibility changes above can alter the row's size, so a new layout is requested.
				m_rowContainer.requestLayout();
			}
		}
	}

	private ExitStrategySubscription getSubscription() {
		return m_subscription;
	}

	/**
	 * createChart reads m_exitActivity and its subscription directly, while m_subscription is only
	 * assigned after super.init.
	 */
	public void attachToActivity( ExitStrategyActivity exitActivity, View rootView, long conid, String referenceKey ) {
		m_exitActivity = exitActivity;
		m_conid = conid;
		m_referenceKey = referenceKey;
		super.init( m_exitActivity, rootView );
		m_subscription = exitActivity.getSubscription();
		// A quote supplier is attached only when the subscription has none yet. Each record it
		// receives also refreshes the subscription's order state.
		if( m_subscription.getQuoteData() == null ) {
			OrderTypeSupplier typeSupplier = new OrderTypeSupplier( m_exitActivity, columns, portfolioKeys ) {
				@Override
				public void onRecord( Record r ) {
					super.onRecord( r );
					m_subscription.refreshOrderState();
				}
			};
			m_subscription.onMarketDataUpdate( typeSupplier );
		}
		// The rows need m_subscription in their constructors, so they are built only after it is
		// assigned.
		m_profitTaker = new OrderLevelPanel( rootView, true );
		m_stopLoss = new OrderLevelPanel( rootView, false );
		getSubscription().syncChartOrders();
		// The header view and click listener must exist before ensureController passes them to
		// SymbolOrderViewHolder.
		m_priceHeaderView = findViewById( R.id.chart_price_select_header );
		m_headerClickListener = v -> {
			onPriceHeaderClick( exitActivity, v );
		};
		ensureController();
		m_disclaimerView = findViewById( R.id.disclaimer );
		m_disclaimerView.setOnClickListener( this::onDisclaimerClick );
		m_advancedButton = findViewById( R.id.advanced );
		m_advancedButton.setOnClickListener( this::onAdvancedClick );
		m_ordersButton = findViewById( R.id.create_orders );
		m_ordersButton.setOnClickListener( this::onCreateOrdersClick );
		// Runs after both rows exist because it refreshes them. The controller update is posted to
		// run after this setup completes.
		loadParentOrder();
		rootView.post( this::refreshFromSubscription );
	}

	/**
	 * For primary-only contracts the presenter is reset; otherwise the option chain opens for the
	 * current record.
	 */
	private void onPriceHeaderClick( ExitStrategyActivity exitActivity, View v ) {
		if( isPrimaryOnlyContract() ) {
			getSubscription().resetPresenter();
		} else {
			OptionsNavigator.openOptionChain( exitActivity, getRecord() );
		}
	}

	private void onDisclaimerClick( View view ) {
		BaseUIUtil.showPopupAtView( m_disclaimerView, ResourceStrings.getString( R.string.DISCLAIMER_EXIT_TOOL ) );
	}

	private void onAdvancedClick( View view ) {
		finishWithResult();
	}

	private void onCreateOrdersClick( View view ) {
		onPreview();
	}

	private void refreshFromSubscription() {
		updateController( m_subscription.getPresenterRecord() );
	}

	/**
	 * Without a chart nothing is done. Otherwise the chart view takes the subscription's mode
	 * before the rows redraw, and the rows hide probabilities in the no-parabola mode.
	 */
	private void refreshChartTraderLines() {
		ChartAdapter chart = getChart();
		if( chart != null ) {
			chart.getChartView().mode( m_subscription.getChart().getMode() );
			m_profitTaker.refreshDisplay();
			m_stopLoss.refreshDisplay();
		}
	}

	private void updateController( Record record ) {
		if( m_orderController != null ) {
			m_orderController.updateRecord( record );
		}
	}

	/**
	 * Returns RESULT_OK with the built intent, or RESULT_CANCELED when none could be built, then
	 * closes through the back action.
	 */
	private void finishWithResult() {
		Intent intent = m_subscription.buildResultIntent();
		if( intent != null ) {
			m_exitActivity.setResult( Activity.RESULT_OK, intent );
		} else {
			m_exitActivity.setResult( Activity.RESULT_CANCELED );
		}
		m_exitActivity.onBackPressed();
	}

	/**
	 * A parent order takes precedence: its active size and currency are used. Without one, and
	 * only in position mode, the position is read from the record. For example, a position of
	 * "-300" gives an active size of 300. With a nonzero conid and no parent, nothing changes.
	 */
	public void loadParentOrder() {
		OrderStatusSubscription parent = m_subscription.getCurrentParentOrder();
		if( parent != null ) {
			Number orderActiveSize = parent.getActiveSize();
			if( orderActiveSize != null ) {
				m_activeSize = orderActiveSize.doubleValue();
			} else {
				Logger2.warn( "onParentOrderLoaded: null order ActiveSize" );
			}
			m_orderSummary = parent.getOrderCurrency();
			m_profitTaker.refreshDisplay();
			m_stopLoss.refreshDisplay();
		} else if( m_conid == 0 ) {
			Record record = getRecord();
			String position = PositionSectionBase.resolvePositionValue( record, m_referenceKey );
			Double activeSize = NumberUtils.parseDoubleOrNull( position );
			if( activeSize != null ) {
				m_activeSize = Math.abs( activeSize );
				m_orderSummary = record.getSummaryText();
				m_profitTaker.refreshDisplay();
				m_stopLoss.refreshDisplay();
			} else {
				Logger2.warn( "no position in record/allocation" );
			}
		}
	}

	private long getConid() {
		return m_conid;
	}

	/**
	 * Lets callers on other threads trigger the chart-line refresh, which touches views.
	 */
	public void refreshOnUiThread() {
		m_exitActivity.runOnUiThread( this::refreshChartTraderLines );
	}

	/**
	 * Used after spinner picks and line drags.
	 */
	private void flushSubscription() {
		m_subscription.requestProbabilityIfNeeded();
	}

	public void saveChartState( Bundle outState ) {
		if( getChart() != null ) {
			getChart().saveState( outState );
		}
	}

	public void restoreChartState( Bundle savedInstanceState ) {
		if( getChart() != null ) {
			getChart().restoreState( savedInstanceState );
		}
	}

	/**
	 * Focus is cleared from both price editors first. The dialog opens only once all order rules
	 * are loaded; otherwise the click is logged and dropped.
	 */
	private void onPreview() {
		m_profitTaker.clearPriceFocus();
		m_stopLoss.clearPriceFocus();
		if( m_subscription.hasAllRules() ) {
			m_exitActivity.showDialog( 175 );
		} else {
			Logger2.warn( "preview click ignored - OrderRulesLoaded not yet loaded" );
		}
	}

	private static NumberFormat getSizeFormat() {
		return sizeFormat;
	}

	/**
	 * Shared by all instances and fixed to exactly two fraction digits in NumberUtils.LOCALE.
	 */
	private static final NumberFormat sizeFormat;

	static {
		sizeFormat = NumberFormat.getNumberInstance( NumberUtils.LOCALE );
		sizeFormat.setMinimumFractionDigits( 2 );
		sizeFormat.setMaximumFractionDigits( 2 );
	}

	private boolean isPrimaryOnlyContract() {
		return MktDataAvailability.isPrimaryOnly( getRecord().getMktDataAvailability() );
	}

	/**
	 * Creates the controller only once, but refreshes it on every call for primary-only contracts.
	 */
	private void ensureController() {
		if( m_orderController == null ) {
			m_orderController = new SymbolOrderViewHolder( m_exitActivity, m_priceHeaderView, m_headerClickListener, isPrimaryOnlyContract(), getRecord() );
		}
		if( isPrimaryOnlyContract() ) {
			m_orderController.refresh();
		}
	}

	/**
	 * Preview stays off until order data exists. Then it needs at least one enabled row, and
	 * either no order id, a parent not in CANCELLED status, or a parent with a nonzero cumulative
	 * fill. Example: a cancelled parent with fill 0 and an order id disables everything.
	 */
	public void updateButtons() {
		OrderDataAccessor exitStrategyParent = getSubscription().getOrderData();
		boolean hasPreview = false;
		if( exitStrategyParent == null ) {
			Logger2.warn( "updateButtons ignored: exitStrategyParent not yet initialized" );
		} else {
			OrderStatusSubscription parentOrder = m_subscription.getCurrentParentOrder();
			if( (exitStrategyParent.orderId() == null
					|| (!StringUtils.equalsIgnoreCase( OrderStatus.CANCELLED.getId(), parentOrder.getOrdStatus() ))
					|| (parentOrder.getCumFill() != null
					&& parentOrder.getCumFill().doubleValue() != 0.0))
					&& (getSubscription().getProfitTakerData().isEnabled() || getSubscription().getStopLossData().isEnabled()) ) {
				hasPreview = true;
			}
		}
		// Rows, the advanced button and the create-orders button all follow the same flag.
		m_profitTaker.setRowEnabled( hasPreview );
		m_stopLoss.setRowEnabled( hasPreview );
		m_advancedButton.setEnabled( hasPreview );
		m_ordersButton.setEnabled( hasPreview );
	}

	public void releaseController() {
		if( m_orderController != null ) {
			m_orderController.release();
		}
	}

	/**
	 * The chart opens in the chart controller's current mode. Dragging a limit-type trader line
	 * edits the profit-taker row; any other line type edits the stop-loss row.
	 */
	@Override
	public ChartAdapter createChart( final ViewGroup chartContainer ) {
		ChartSubscription sub = m_exitActivity.getSubscription().getChartSubscription();
		ChartView.Mode mode = sub.getChartController().getMode();
		return new ChartAdapter( m_exitActivity, chartContainer, true, sub, mode, getRecord() ) {

			@Override
			public void onTraderLineTouch( ChartTraderLine activeLine, MotionEvent event ) {
				OrderLevelPanel orderLevelPanel = activeLine.getPriceType() == ChartTraderLinePriceType.limit
						? m_profitTaker
						: m_stopLoss;
				orderLevelPanel.onChartLineDragged( activeLine );
			}
		};
	}

	@Override
	public ChartSubscription getActivityHost() {
		return m_subscription.getChartSubscription();
	}

	/**
	 * After the base update, primary-only records resume subscription requests. The controller
	 * then gets the presenter record, not the record passed in.
	 */
	@Override
	public void updateRecord( Record record ) {
		super.updateRecord( record );
		ensureController();
		if( MktDataAvailability.isPrimaryOnly( record.getMktDataAvailability() ) ) {
			m_subscription.resumeRequests();
		}
		updateController( m_subscription.getPresenterRecord() );
	}
}
