package control;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contracts.SecType;
import utils.Logger2;
import utils.NumberUtils;

/**
 * Holds the state for a single order entry ticket and serializes it
 * into a JSON message for telemetry.
 */
final public class OrderEntryTelemetryManager extends TelemetryHelper {

	/**
	 * Shared single instance. It holds at most one open ticket at a time, so ticket calls from
	 * different screens all act on the same ticket.
	 */
	public static final OrderEntryTelemetryManager INSTANCE = new OrderEntryTelemetryManager();

	public enum InputId {
		Size, Limit
	}

	public enum TouchedBy {
		Keyboard, Spinner, Dropdown, DropdownBid, DropdownAsk, DropdownMid, Charttrader, Default
	}

	public static final DecimalFormat decimalFormat = NumberUtils.createFormat("0.0");

	public MessageField ticket;

	/** Whether the ticket started from an order preset; sent with the ticket as "preset_used". */
	private boolean presetUsed;

	public void setPresetUsed(boolean presetUsed) {
		this.presetUsed = presetUsed;
	}

	/** Logs an event of the order ticket (its name, whether it succeeded, whether a preview, the side) as a "log_event". */
	public void logOrderEvent(telemetry.OrderEvent event, boolean success, boolean preview, char side) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("source", "order_entry");
			jo.put("event", event.name);
			jo.put("success", success);
			jo.put("preview", preview);
			jo.put("side", String.valueOf(side));
			ConnectionController.getInstance().getOrderCache().logEvent(jo);
		} catch (JSONException e) {
			Logger2.logException(e);
		}
	}

	/**
	 * Starts a new ticket. For a new ticket the limit price and size fields are
	 * marked as touched by default.
	 *
	 * @param type        sec type
	 * @param isNewTicket is this a new ticket
	 */
	public void startTicket(SecType type, boolean isNewTicket, boolean readOnly, char side) {

		// Replaces any ticket that was not sent yet, and that ticket's touched fields are lost.
		ticket = new MessageField(type, isNewTicket, readOnly, side);

		// Only a new ticket starts with both fields marked "Default". The first real touch removes
		// that marker (see updateField).
		if (isNewTicket) {
			touchField(InputId.Limit, TouchedBy.Default);
			touchField(InputId.Size, TouchedBy.Default);
		}
	}

	/**
	 * @param inputId   can be Size or Limit
	 * @param touchedBy what touched the field
	 */
	public final void touchField(InputId inputId, TouchedBy touchedBy) {

		// Does nothing before startTicket or after sendTicket has cleared the ticket.
		if (ticket != null) {
			String id = inputIdName(inputId);
			String touchedByValue = touchedByName(touchedBy);

			// Keeps one entry per field id, so a repeated touch updates the existing entry instead
			// of adding a second one.
			if (ticket.containsEntry(id)) {
				updateField(ticket.getEntry(id), touchedByValue);
			} else {
				MessageField.FieldEntry entry = new MessageField.FieldEntry(id);
				updateField(entry, touchedByValue);
				ticket.getEntries().add(entry);
			}
		}
	}


	/**
	 * Sets the condition list of this message
	 *
	 * @param conditionList condition list
	 */
	public void setConditionList(String conditionList) {
		if (ticket != null) {
			ticket.setLabel(conditionList);
		}
	}

	/**
	 * Sets the OCA group: this message is part of an OCA group
	 *
	 * @param ocaGroup OCA group
	 */
	public void setOcaGroupId(String ocaGroup) {
		if (ticket != null) {
			ticket.setHint(ocaGroup);
		}
	}

	/**
	 * Sends the ticket in Json format and clears it
	 */
	public final void sendTicket() {

		if (ticket != null) {

			JSONObject jo = new JSONObject();

			try {
				jo.put("a", "spi_order_entry_01");
				jo.put("order_ticket", buildTicketJson(ticket));


				ConnectionController.getInstance().getOrderCache().sendMessage("spi_order_entry_01", null, jo);

				// The ticket is cleared only after sending. If building the JSON throws, the
				// ticket is kept and a later sendTicket can retry.
				ticket = null;

			} catch (JSONException e) {
				Logger2.logException(e);
			}
		}
	}

	/**
	 * Sets if the order is a simple order.
	 *
	 * @param simple is this a simple order or is it advanced one?
	 */
	public final void setSimple(boolean simple) {
		if (ticket != null) {
			ticket.setEnabled(simple);
		}
	}

	public final String inputIdName(InputId inputId) {

		switch (inputId) {
			case Size:
				return "SIZE";
		}
		// Every id other than Size maps to "LP".
		return "LP";
	}

	public final String touchedByName(TouchedBy touchedBy) {

		switch (touchedBy) {
			case Keyboard:
				return "Keyboard";
			case Spinner:
				return "Spinner";
			case Dropdown:
				return "Dropdown";
			case DropdownBid:
				return "Dropdown_bid";
			case DropdownAsk:
				return "Dropdown_ask";
			case DropdownMid:
				return "Dropdown_mid";
			case Charttrader:
				return "Charttrader";
		}
		// Default, and any value not listed above, maps to "Default".
		return "Default";
	}

	public final void updateField(MessageField.FieldEntry field, String touchedBy) {

		// Category holds the time of the latest touch in epoch milliseconds, as text.
		field.setCategory(timestamp());
		// Any touch removes the "Default" marker. Touching with Default itself removes it and then
		// appends it again at the end.
		field.getValues().remove("Default");
		field.getValues().add(touchedBy);
		field.setGroup(touchedBy);
	}


	/**
	 * Builds the JSON form of the ticket: sec type, the flags that are set,
	 * condition list, OCA group id, side and the touched fields.
	 */
	public final JSONObject buildTicketJson(MessageField ticket) throws JSONException {

		JSONObject jo = new JSONObject();

		// sec type
		jo.put("sec_type", ticket.getType().getCode());

		// Flags are written only when true, so a false flag is absent from the JSON rather than
		// set to false.
		putFlag(jo, "new_ticket", ticket.isRequired());
		putFlag(jo, "close_pos", ticket.isReadOnly());
		putFlag(jo, "simple", ticket.isEnabled());
		putFlag(jo, "preset_used", presetUsed);

		// condition list
		String conditionList = ticket.getLabel();


		if (conditionList != null) {
			// The condition list is stored as JSON text, and only its "condition_list" member is
			// copied. Text that is not a JSON object, or lacks that key, throws JSONException.
			JSONObject condJo = new JSONObject(conditionList);
			jo.put("condition_list", condJo.get("condition_list"));
		}

		// oca group id
		String ocaGroupId = ticket.getHint();

		if (ocaGroupId != null) {
			jo.put("oca_group_id", ocaGroupId);
		}

		// side
		jo.put("side", String.valueOf(ticket.getSeparator()));

		// fields
		JSONArray fieldsJA = new JSONArray();

		for (MessageField.FieldEntry entry : this.ticket.getEntries()) {

			JSONObject fieldJo = new JSONObject();

			fieldJo.put("id", entry.getKey());
			fieldJo.put("t", entry.getCategory());
			fieldJo.put("touched_last", entry.getGroup());
			// touched_by lists every input that touched the field, in order. touched_last holds
			// only the latest one.
			fieldJo.put("touched_by", new JSONArray(entry.getValues()));

			fieldsJA.put(fieldJo);
		}

		jo.put("fields", fieldsJA);
		return jo;
	}

	public final void putFlag(JSONObject jsonObj, String key, boolean value) throws JSONException {
		if (value) {
			jsonObj.put(key, true);
		}
	}

	public final String timestamp() {
		return String.valueOf(System.currentTimeMillis());
	}
}
