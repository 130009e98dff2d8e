/*
 * A web app subscription that also feeds live market data to its activity. The web app asks for
 * contract data through subscriptionListener. applyRecord then picks the Record for that contract
 * id, keeps the requested field flags in recordCache, and attaches recordListener to the record.
 * Record updates reach an activity that implements RecordUpdatable, always on the UI thread. A
 * message with id "native_header" is stored and forwarded to the page. When an activity attaches
 * after the web app has loaded, the stored header is sent again. onPause detaches the listener
 * from the current record.
 */
package app.fenvano;

import android.app.Activity;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import records.RecordUpdatable;
import app.subscription.SubscriptionListener;

import atws.activity.base.ActivityHost;
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.ConnectionController;
import control.ListenableSource;
import control.Record;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

import melneno.RestWebAppType;

public class FenvaNoSubscription extends RestWebAppSubscription {
  /**
   * Field flags that recordListener reports through getRecordSource. applyRecord writes them, and
   * the record reads them when the listener is added.
   */
  public final IntFlags recordCache = new IntFlags();
  /**
   * The record recordListener is attached to. It is null until the first applyRecord call.
   */
  public Record currentRecord;
  /**
   * The last native header received, kept so onAttach can send it again.
   */
  public JSONObject nativeHeader;

  public final ListenableSource recordListener = new ListenableSource() {
    @Override
    public IntFlags getRecordSource() {
      return recordCache;
    }

    @Override
    public void onRecord(final Record r) {
      // runInUiThread moves the update to the UI thread before the activity is touched.
      runInUiThread(() -> updateActivity(r));
    }

    private void updateActivity(final Record r) {
      Activity activity = activity();
      // A null activity, or one that is not RecordUpdatable, simply drops the update.
      if (activity instanceof RecordUpdatable) {
        ((RecordUpdatable) activity).updateFromRecord(r);
      }
    }
  };

  public final SubscriptionListener subscriptionListener = new SubscriptionListener() {
    @Override
    public void onSubscribeRecord(String conid, String secType, IntFlags recordCache) {
      applyRecord(conid, secType, recordCache);
    }

    @Override
    public void onContractRequest(String protocolConId, String protocolSecType, String ourConId) {
      sendContractDetails(protocolSecType, protocolConId, ourConId);
    }
  };

  public FenvaNoSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
    super(subscriptionKey, webAppParams);
  }

  /**
   * synchronized keeps currentRecord and recordCache consistent between calls. Trace: on the first
   * call currentRecord is null, so the flags are merged, the listener is added and an update is
   * sent. A later call with the same contract and the same flags returns early. With the same
   * contract and new flags, the cache is cleared and refilled before the listener is added again.
   */
  public final synchronized void applyRecord(String protocolConId, String secType, IntFlags recordCache) {
    boolean recordChanged = false;
    Record record = ConnectionController.getInstance().createRecordForConid(protocolConId);
    if (currentRecord != null) { // check if the subscription is updated because contract was changed
      // When the contract changed, the listener leaves the old record, and an update is sent only
      // if removeListener reports that it was attached.
      boolean contractChanged = !currentRecord.getContractSpec().equals(record.getContractSpec());
      if (contractChanged) {
        recordChanged = true;
        if (currentRecord.removeListener(recordListener, true)) {
          ConnectionController.getInstance().sendRecordUpdate(currentRecord);
        }
      }
    } else {
      recordChanged = true;
    }

    if (recordChanged) { // new record or contract of the record was change -> update record fields
      currentRecord = record;
      // For a new record the flags are added without clearing the cache, so flags from earlier
      // calls stay in it.
      this.recordCache.addFlags(recordCache);
    } else { // in other case, just check recordcache fields
      // flagsDiffer compares the stored flags with the requested ones.
      if (!MarketDataField.flagsDiffer(recordListener.getRecordSource(), recordCache)) { // No changes. Do nothing
        return;
      }
      this.recordCache.clear();
      this.recordCache.addFlags(recordCache);
    }

    // Reached by both branches: the listener joins the current record, and an update goes out
    // when it was not on it yet.
    if (currentRecord.addListener(recordListener, true)) { // update data from new record fields that was changed
      ConnectionController.getInstance().sendRecordUpdate(currentRecord);
    }
  }

  private void sendNativeHeader(JSONObject json) {
    subscriptionListener.postNativeHeader(json);
  }

  @Override
  public String handleMessage(JSONObject json, String subscriptId) throws JSONException {
    // The header is stored and posted, and the message still goes on to the superclass handler.
    if (Logger2.isEqual("native_header", subscriptId)) {
      nativeHeader = json;
      postRunnable(() -> sendNativeHeader(json));
    }
    return super.handleMessage(json, subscriptId);
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    // The page is served through FenvaNoUrlLogic with the OPTION_ANALISYS type and the raw init
    // data.
    return new FenvaNoUrlLogic(this, RestWebAppType.OPTION_ANALISYS, getRawInitData());
  }

  @Override
  public String loggerName() {
    return "FenvaNoSubscription";
  }

  /**
   * Detaching the listener while paused stops record updates. An update is sent only if the
   * listener was actually removed.
   */
  @Override public void onPause() {
    super.onPause();
    if (currentRecord != null) {
      if (currentRecord.removeListener(recordListener, true)) {
        ConnectionController.getInstance().sendRecordUpdate(currentRecord);
      }
    }
  }

  @Override public void onAttach(ActivityHost activityHost) {
    super.onAttach(activityHost);
    // The header is sent again only when the page is loaded and a header was received earlier.
    if (isWebAppLoaded()) {
      if (nativeHeader != null) {
        sendNativeHeader(nativeHeader);
      }
    }
  }

  @Override public void onDetach() {
    if (currentRecord != null) {
      if (currentRecord.addListener(recordListener, true)) {
        ConnectionController.getInstance().sendRecordUpdate(currentRecord);
      }
    }
    super.onDetach();
  }

  /**
   * The URL logic turns off offline mode, auto refresh and timeouts. The request port comes from
   * webAppParams, or is null when there are no params.
   */
  public static class FenvaNoUrlLogic extends RestWebAppInitLogic {
    public FenvaNoUrlLogic(RestWebAppUrlLogic.UrlLogicCallback callback, RestWebAppType type, WebAppParams params) {
      super(callback, type, params);
    }

    @Override
    public boolean isOfflineCapable() {
      return false;
    }

    @Override
    public boolean isAutoRefresh() {
      return false;
    }

    @Override
    public boolean isTimeoutEnabled() {
      return false;
    }

    @Override public Integer getRequestPort() {
      return webAppParams != null ? webAppParams.getPort() : null;
    }
  }
}
