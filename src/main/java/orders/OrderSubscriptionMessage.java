package orders;

import app.tagging.FieldTags;

import app.contracts.ConidExchange;

import messages.FieldData;
import messages.FixMessage;
import messages.BaseRequest;

public class OrderSubscriptionMessage extends BaseRequest {
  public OrderSubscriptionMessage() {
    super("s");
  }

  /**
   * Copies ID, CONID, both keys and the message text from an incoming message so the getters can
   * read them. Unlike create, it does not call initialize().
   */
  public OrderSubscriptionMessage(FixMessage message) {
    this();
    FieldData data = message.getFields();
    addField(FieldTags.ID.fromString(FieldTags.ID.read(data)));
    addField(FieldTags.CONID.fromLong(FieldTags.CONID.read(data)));
    addField(FieldTags.SECONDARY_KEY.fromString(FieldTags.SECONDARY_KEY.read(data)));
    addField(FieldTags.PRIMARY_KEY.fromString(FieldTags.PRIMARY_KEY.read(data)));
    String text = FieldTags.MESSAGE.read(data);
    if (text != null) {
      addField(FieldTags.MESSAGE.fromString(text));
    }
    String failures = FieldTags.FAILURE.read(data);
    if (failures != null) {
      addField(FieldTags.FAILURE.fromString(failures));
    }
  }

  /**
   * CONID, exchange and NS are added only when non-null. KEY is always added, after them.
   */
  public static OrderSubscriptionMessage create(final String key, final Long conid, final ConidExchange exch, final Long ns) {
    OrderSubscriptionMessage r = new OrderSubscriptionMessage();
    r.initialize();
    if (conid != null) {
      r.addField(FieldTags.CONID.fromLong(conid));
    }
    if (exch != null) {
      r.addField(FieldTags.CONID_EXCHANGE.fromString(exch.getCode()));
    }
    if (ns != null) {
      r.addField(FieldTags.NS.fromLong(ns));
    }
    r.addField(FieldTags.KEY.fromString(key));
    return r;
  }

  /** The server's text about the order (for example why a cancel failed); null without one. */
  public String message() {
    return FieldTags.MESSAGE.readFrom(this);
  }

  /** The failures the server reports for the order request (FAILURE); null without any. */
  public String failureList() {
    return FieldTags.FAILURE.readFrom(this);
  }

  public String getPrimaryKey() {
    return FieldTags.PRIMARY_KEY.readFrom(this);
  }

  public String getSecondaryKey() {
    return FieldTags.SECONDARY_KEY.readFrom(this);
  }

  @Override
  public String valueFor(String fixTag) {
    return findValue(fixTag);
  }

  @Override
  public boolean isSubscription() {
    return true;
  }
}
