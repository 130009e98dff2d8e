/*
 * Requests trade snapshots over the shared WebSocket connection and turns each JSON reply into
 * Trade objects for a caller's listener. requestTrades builds a JSON body from account ids, a
 * field mask, a yyyyMMdd date range, a time zone and a limit. It then hands a SnapshotRequest and
 * a SnapshotCommand to the base class's sendMessage, which registers the command under the request
 * id. Replies routed back to that id reach SnapshotCommand.onBody, which parses the page, calls
 * the listener and logs timing; the command stays registered while the server says more pages
 * follow. Trade reads one JSON trade object using the AggTradeDataFields names as keys.
 */
package ws.services;

import account.Account;

import control.ConnectionController;
import control.Side;

import app.trades.state.TradeFeedbackLogger;

import app.contracts.SecType;

import text.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.StompRequest;

public class AggTradeDataService extends BaseWebSocketService {
	/**
	 * Shared by every instance and every call; SimpleDateFormat keeps mutable state, so
	 * requestTrades formats under a lock on this object. It formats in the JVM's default time
	 * zone, so a Date at local midnight gives that local day.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	public AggTradeDataService(String serviceId) {
		super(serviceId);
	}

	/**
	 * Receives each parsed page of a snapshot, or an error, along with the id and date range the
	 * request was made with. onSnapshot can be called several times for one id while hasMore is
	 * true.
	 */
	public interface SnapshotListener {
		void onSnapshot(String id, Date fromDate, Date toDate, List<Trade> trades, boolean hasMore,
				boolean endOfSnapshot, String tradeBaseCurrency);

		void onError(String id, Date fromDate, Date toDate, String errorMessage);
	}

	/**
	 * Callback kept by the base service under the request id. from, to and startTime are carried
	 * so the callbacks and timing logs can report them.
	 */
	public static class SnapshotCommand extends RequestCommand {
		public final SnapshotListener listener;
		public Date from;
		public Date to;
		/**
		 * Wall-clock millis when the request was sent. Each page and each error logs the time
		 * elapsed since then, so a later page reports the total time, not that page's own time.
		 */
		public long startTime;
		public boolean logEnabled;

		public SnapshotCommand(Date from, Date to, Logger logger, SnapshotListener listener, long startTime,
				boolean logEnabled) {
			super(logger, "TradesSnapshotCommand");
			this.listener = listener;
			this.from = from;
			this.to = to;
			this.startTime = startTime;
			this.logEnabled = logEnabled;
		}

		@Override
		public void onError(String id, String errorMessage) {
			// Reached both from ERROR frames and from onBody's catch block, so a parse failure
			// gets to the listener the same way a server error does.
			listener.onError(id, from, to, errorMessage);
			long reqTimeMs = Calendar.getInstance().getTimeInMillis() - startTime;
			TradeFeedbackLogger.logRequestError(errorMessage, logEnabled, reqTimeMs);
		}

		@Override
		public boolean onBody(String id, String body, String contentLength) {
			try {
				JSONObject response = new JSONObject(body);
				JSONArray trades = response.getJSONArray("trades");
				int tradesLen = trades.length();

				List<Trade> tradesList = new ArrayList<>();
				for (int i = 0; i < tradesLen; i++) {
					JSONObject trade = trades.getJSONObject(i);
					tradesList.add(new Trade(trade));
				}
				boolean has_more = response.getBoolean("has_more");
				boolean endOfSnapshot = response.optBoolean("end_of_snapshot", true);
				String commissionCurrency = response.optString("pnl_base_currency");
				listener.onSnapshot(id, from, to, tradesList, has_more, endOfSnapshot, commissionCurrency);
				// Whole days in the range, truncated: a 7-day span is 604,800,000 ms / 1000 / 60 /
				// 60 / 24 = 7, while 36 hours gives 1. The value only feeds the log.
				int daysBack = (int) ((to.getTime() - from.getTime()) / 1000 / 60 / 60 / 24);
				long reqTimeMs = Calendar.getInstance().getTimeInMillis() - startTime;
				TradeFeedbackLogger.logTradesLoaded(daysBack, logEnabled, reqTimeMs, tradesList.size(), contentLength,
						has_more);
				// Tells the base service whether the command is finished. While has_more is true
				// the command stays registered, so later pages with the same id still reach it.
				return !has_more;
			} catch (Exception e) {
				getLogger().err(".onMessage error: " + e, e);
				onError(id, e.getMessage());
				// Returning true after an error makes the base service drop the command.
				return true;
			}
		}
	}

	/**
	 * Sends one snapshot request and returns its request id, which is also the id passed to every
	 * listener callback. It returns null when the body can't be built; then no command is
	 * registered and the listener is never called. Results arrive later through the listener.
	 */
	public String requestTrades(List<String> accountIds, String timeZone, Date from, Date to, int limit,
			List<AggTradeDataFields> fields, SnapshotListener listener) {
		getLogger().log(".requestTrades: accounts=" + accountIds + "; timeZone=" + timeZone + "; from=" + from + "; to="
				+ to + "; limit=" + limit + "; fields=" + fields);

		try {
			JSONObject root = new JSONObject();

			JSONArray accounts = new JSONArray();
			accountIds.forEach(accounts::put);
			root.put("accounts", accounts);

			JSONArray fieldsJson = new JSONArray();
			// The mask lists only the requested fields. Trade still reads every key and falls back
			// to defaults for the ones left out.
			fields.stream().map(AggTradeDataFields::getName).forEach(fieldsJson::put);
			root.put("field_mask", fieldsJson);

			synchronized (dateFormat) {
				root.put("from", dateFormat.format(from));
				root.put("to", dateFormat.format(to));
			}

			root.put("time_zone", timeZone);
			root.put("limit", limit);

			String content = root.toString();
			if (ConnectionController.isExtLogEnabled()) {
				getLogger().log(" content=" + content);
			}

			// The id comes from nextRequestId, for example transactions-trades-0 for the first
			// request after a cleanup. sendMessage registers the command under this same id.
			StompRequest.SendRequest message = new SnapshotRequest(nextRequestId(), getServiceName(), content);
			// Timing starts after the body is built, just before sending.
			long startTime = Calendar.getInstance().getTimeInMillis();
			SnapshotCommand command = new SnapshotCommand(from, to, getLogger(), listener, startTime,
					ConnectionController.getInstance().getAllocationDataHolder().isLogEnabled());
			sendMessage(message, command);
			return message.getId2();
		} catch (JSONException e) {
			getLogger().err(".requestTrades request was not sent. JSON error: " + e.getMessage(), e);
		}
		return null;
	}

	public String requestRecentTrades(Date from, Date to, List<AggTradeDataFields> fields, SnapshotListener listener) {
		// Uses only the current account, the JVM's default zone id and a fixed limit of 10000.
		// Returns null without sending when no account is set.
		Account account = ConnectionController.getInstance().getCurrentAccount();

		if (account == null) {
			getLogger().err(".requestTrades Account is null");
			return null;
		}
		return requestTrades(Collections.singletonList(account.getId()),
				TimeZone.getDefault().toZoneId().getId(), from, to, 10000, fields, listener);
	}

	/**
	 * Each constant's string is the JSON key the server uses, both in the field_mask sent by
	 * requestTrades and in the trade objects that Trade reads.
	 */
	public static enum AggTradeDataFields {
		trade_id("trade_id"), exchange_trade_id("exchange_trade_id"), account_id("account_id"), conid_ex(
				"conid_ex"), order_type("order_type"), description("description"), side("side"), exercise_type(
						"exercise_type"), symbol("symbol"), contract_description(
								"contract_description"), currency("currency"), sec_type("sec_type"), put_or_call(
										"put_or_call"), is_event_contract(
												"is_event_contract"), trade_time("trade_time"), exchange(
														"exchange"), size("size"), formatted_price(
																"formatted_price"), commission("commission"), net_amount(
																		"net_amount"), net_amount_base(
																				"net_amount_base"), realized_pnl(
																						"realized_pnl"), realized_pnl_base(
																								"realized_pnl_base"), order_id(
																										"order_id"), contract_clarification_type(
																												"contract_clarification_type"), external_position_holder(
																														"external_position_holder"), codes(
																																"codes");

		private final String m_name;

		private AggTradeDataFields(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public static String getFieldName(AggTradeDataFields field) {
			return field.m_name;
		}

		/**
		 * A fixed-size list view of the constants in declaration order; elements can't be added or
		 * removed.
		 */
		public static List<AggTradeDataFields> allFields() {
			return Arrays.asList(values());
		}
	}

	/**
	 * One trade as read from a snapshot page. The fields are final, but codes is a mutable list
	 * exposed through getCodes, and raw keeps the whole source object for toString and
	 * getPriceLabel.
	 */
	public static class Trade {
		public final String tradeId;
		public final String exchangeTradeId;
		public final String accountId;
		public final String conid;
		public final String orderType;
		public final String description;
		public final Side side;
		public final String exerciseType;
		public final String symbol;
		public final String contractDescription;
		public final String currency;
		public final SecType secType;
		public final String putOrCall;
		public final Boolean isEventContract;
		public final Date tradeTime;
		public final String exchange;
		public final double size;
		public final String formattedPrice;
		public final double commission;
		public final double netAmount;
		public final double netAmountBase;
		public final double realizedPnl;
		public final double realizedPnlBase;
		public final long orderId;
		public final String contractClarificationType;
		public final String externalPositionHolder;
		public final ArrayList<String> codes = new ArrayList<>();
		public final JSONObject raw;

		/**
		 * Only account_id and trade_time are required: getString and getLong throw JSONException
		 * when they are absent, which fails the whole page in onBody. Every other key uses
		 * org.json's opt defaults: an empty string for text, NaN for the doubles, 0 for order_id
		 * and false for is_event_contract.
		 */
		public Trade(JSONObject data) throws JSONException {

			raw = data;

			tradeId = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.trade_id));
			exchangeTradeId = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.exchange_trade_id));
			accountId = data.getString(AggTradeDataFields.getFieldName(AggTradeDataFields.account_id));
			conid = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.conid_ex));
			orderType = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.order_type));
			description = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.description));
			// Side.fromName and SecType.fromCode receive an empty string when the key is missing.
			side = Side
					.fromName(data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.side)));
			exerciseType = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.exercise_type));
			symbol = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.symbol));
			contractDescription = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.contract_description));
			currency = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.currency));
			secType = SecType.fromCode(data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.sec_type)));
			putOrCall = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.put_or_call));
			isEventContract = data.optBoolean(AggTradeDataFields.getFieldName(AggTradeDataFields.is_event_contract));
			// trade_time is read as epoch milliseconds.
			tradeTime = new Date(data.getLong(AggTradeDataFields.getFieldName(AggTradeDataFields.trade_time)));
			exchange = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.exchange));
			size = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.size));
			formattedPrice = data.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.formatted_price));
			commission = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.commission));
			netAmount = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.net_amount));
			netAmountBase = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.net_amount_base));
			realizedPnl = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.realized_pnl));
			realizedPnlBase = data.optDouble(AggTradeDataFields.getFieldName(AggTradeDataFields.realized_pnl_base));
			orderId = data.optLong(AggTradeDataFields.getFieldName(AggTradeDataFields.order_id));
			contractClarificationType = data
					.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.contract_clarification_type));
			externalPositionHolder = data
					.optString(AggTradeDataFields.getFieldName(AggTradeDataFields.external_position_holder));

			// codes stays empty when the key is missing or isn't an array; optString turns each
			// element into text.
			JSONArray codesArray = data.optJSONArray(AggTradeDataFields.getFieldName(AggTradeDataFields.codes));
			if (codesArray != null) {
				for (int i = 0; i < codesArray.length(); i++) {
					codes.add(codesArray.optString(i));
				}
			}

		}

		public String getTradeId() {
			return tradeId;
		}

		/** The names trade details read the trade under. */
		public double getQuantity() {
			return size;
		}

		public String getPrice() {
			return formattedPrice;
		}

		public String getPriceDisplay() {
			return formattedPrice;
		}

		/** The label of the price row, when the data gives one. */
		public String getPriceLabel() {
			return raw == null ? null : raw.optString("priceLabel", null);
		}

		public String getAccount() {
			return accountId;
		}

		/**
		 * Returns the same value as getTradeId.
		 */
		public String getTransactionNumber() {
			return tradeId;
		}

		public Date getTime() {
			return tradeTime;
		}

		public String getContractClarification() {
			return contractClarificationType;
		}

		/** The contract as "conid@exchange" (conid_ex). */
		public String getConidExchange() {
			return conid;
		}

		public Date getTradeTime() {
			return tradeTime;
		}

		public Side getSide() {
			return side;
		}

		public double getSize() {
			return size;
		}

		public double getCommission() {
			return commission;
		}

		public double getRealizedPnl() {
			return realizedPnl;
		}

		public double getRealizedPnlBase() {
			return realizedPnlBase;
		}

		/**
		 * Returns the same conid_ex value as getConidExchange.
		 */
		public String getConid() {
			return conid;
		}

		public String getCurrency() {
			return currency;
		}

		public String getSymbol() {
			return symbol;
		}

		public String getAccountId() {
			return accountId;
		}

		public long getOrderId() {
			return orderId;
		}

		public double getNetAmount() {
			return netAmount;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}

		public double getNetAmountBase() {
			return netAmountBase;
		}

		public String getDescription() {
			return description;
		}

		public String getContractClarificationType() {
			return contractClarificationType;
		}

		public String getExchange() {
			return exchange;
		}

		public String getExchangeTradeId() {
			return exchangeTradeId;
		}

		public String getExternalPositionHolder() {
			return externalPositionHolder;
		}

		public String getExerciseType() {
			return exerciseType;
		}

		public SecType getSecType() {
			return secType;
		}

		/**
		 * Returns the live list, so a caller's changes show up in this trade.
		 */
		public ArrayList<String> getCodes() {
			return codes;
		}

		public JSONObject getRaw() {
			return raw;
		}
		
		
		@Override
		public String toString() {
			// Prints the JSON exactly as the constructor received it.
			return raw.toString();
		}

	}

	/**
	 * Each snapshot request goes to the /trades/snapshot destination with the JSON from
	 * requestTrades as content. id2 is the id that replies are matched on.
	 */
	public static class SnapshotRequest extends StompRequest.SendRequest {
		public SnapshotRequest(String id2, String serviceName, String content) {
			super(id2, serviceName, "/trades/snapshot", null, content);
		}
	}

	@Override
	public String getIdPrefix() {
		return "transactions-trades";
	}

}
