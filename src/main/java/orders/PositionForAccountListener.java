/*
 * Reads the mark price, market value and account from each position message and passes them to the
 * host as strings. An error is forwarded to the host and marks the listener done. isDone also
 * reports true when there is no host, in which case messages and errors are dropped.
 */
package orders;

import subscription.BaseSubscriber;
import subscription.QuoteCallback;
import subscription.Subscriber;

import app.tagging.FieldTags;

import messages.FieldData;
import messages.FixMessage;

public class PositionForAccountListener extends BaseSubscriber implements Subscriber.Listener, QuoteCallback {
  public final FeedbackPolicyHost host;
  public boolean done = false;

  public PositionForAccountListener(FeedbackPolicyHost host) {
    this.host = host;
  }

  @Override
  public boolean isDone() {
    return done || host == null;
  }

  @Override
  public void onError(String s) {
    if (host != null) {
      host.onError(s);
    }
    done = true;
  }

  @Override
  public void onMessage(FixMessage message) {
    FieldData positionData = message.getFields();
    String markPrice = FieldTags.MARK_PRICE.read(positionData);
    String marketValue = FieldTags.MARKET_VALUE.read(positionData);
    String key = FieldTags.ACCOUNT.read(positionData);

    if (host != null) {
      host.onPosition(markPrice, marketValue, key);
    }
  }

  @Override
  public String getName() {
    return "POSITION_FOR_ACCOUNT";
  }
}
