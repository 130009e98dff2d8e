package atws.activity.video;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipUtils;

import text.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

/**
 * Support Real Vision video broadcasts in the app (based on the pushed WebApp URL).
 * This subscription represents some "virtual" subscription to a video stream which is
 * interpreted on the client side.
 * 
 * Supports Real Vision video broadcast in the PIP mode.
 */
public class VideoSubscription extends WebDrivenSubscription {
  // Powered by Real Vision
  public boolean realVisionEnabled;
  // Real Vision broadcast title.
  public String realVisionTitle; 
  // Url of the video to open in the web app.
  public String webAppUrl;
  // Original or extended size of app to be fitted on a screen
  public String webappSize = "regular";
  
  public VideoSubscription(final BaseSubscription.SubscriptionKey key_) {
    super(key_);
  }

  /**
   * Toggle web push app (iframe with realvision) original size (to fit its container) / increased size (larger height).
   */
  public void toggleWebappSize() {
    // Both conditions test the old size before it changes: "regular" becomes "extended" with the
    // title "Real Vision", and any other value becomes "regular" with a null title.
    applyWebappSize(StringUtils.areEqual(webappSize, "regular") ? 
        "extended" : 
          "regular", 
          StringUtils.areEqual(webappSize, "regular") ? 
              "Real Vision" :
                null);
  }
  
  public String getRealVisionTitle() {
    return realVisionTitle;
  }

  public void setWebAppUrl(String webAppUrl_) {
    webAppUrl = webAppUrl_;
  }

  public void setRealVision(boolean isRealVision_, String realVisionTitle_) {
    realVisionEnabled = isRealVision_;
    realVisionTitle = realVisionTitle_;
  }

  public boolean isRealVisionEnabled() {
    return realVisionEnabled;
  }

  // Picture-in-picture closed (or opened) by the user: a later pause may unsubscribe again.
  public void setPipActive(boolean pipActive_) {
    PipUtils.setPipEnabled(pipActive_);
  }
  
  @Override
  public void fillDataMessage(JSONObject output_, JSONObject source_) throws JSONException {
    super.fillDataMessage(output_, source_);
    // Put after the base fields, so customData() replaces any "V" value the base call already
    // wrote.
    output_.put("V", customData()); // set video data in the {"V"} field
  }

  @Override
  public boolean handleFileDownload(final WebDrivenHost host_, final String fileUrl_) {
    // There is no file to download, the content is interpreted by the web app as a "video".
    return false;
  }

  @Override
  public void fillCreateMessage(final JSONObject output_, final JSONObject source_) throws JSONException {
    super.fillCreateMessage(output_, source_);

    // Send to the web app the initial message with the url to load the video broadcast.
    if (webAppUrl != null) {
      // e.g. {"action":"open_video","data":{"url":"..."}}
      final JSONObject data = new JSONObject().put("url", webAppUrl);
      final JSONObject message = new JSONObject().put("action", "open_video").put("data", data);
      sendToWebApp(message.toString());
    }
  }


  /**
   * @return the video subscription is unsubscribed on disconnect.
   */
  @Override
  public BaseSubscription.SurvivalLevel survivalLevel() {
    return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
  }

  @Override
  public WebDrivenCommand.Type commandType() {
    return WebDrivenCommand.Type.VIDEO;
  }

  @Override
  public CustomDataFiller customDataFiller() {
    // This is kind of "stub" here, just to set {"V"} field content and no more.
    return new CustomDataFiller(customData(), null) {
      // No additional data.
      @Override
      public void fillCustomData(JSONObject output_) {
      }
    };
  }

  @Override
  public String preProcessReceivedData(final JSONObject input_) {
    try {
      // A message without "P" or "T" throws JSONException, is logged below and yields null, even
      // for a handshake.
      JSONObject data = input_.getJSONObject("P");
      final String messageType = input_.getString("T"); 
      if (Logger2.isDebugEnabled()) {
        Logger2.debug("VideoSubscription.preProcessReceivedData: " + input_); 
      }
      
      // Only "BT" is expected. "HS" returns null, and any other type is logged but its payload is
      // still returned.
      if (!Logger2.equalsAny(messageType, "BT")) {
        if (StringUtils.areEqual(messageType, "HS")) {
          data = null; // Ignore handshakes.
        } else {
          Logger2.warning("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + messageType + "\", " + input_);
        }
      }
      return data != null ? data.toString() : null;
    } catch (JSONException e) {
      Logger2.logError(e.getMessage(), true);
      return null;
    }
  }

  @Override
  public String preProcessCustomSentData(final JSONObject input_, final String customDataAction_) throws JSONException {
    String retVal = null;
    // The size action is handled here and returns null, so nothing is sent on. Every other action
    // goes to the base class.
    if ("toggle_webapp_size".equals(customDataAction_)) {
      final JSONObject data = input_.getJSONObject("data"); 
      Logger2.debug("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + data);
      // optString gives "" for a missing key, so a missing size changes nothing, while a missing
      // title is passed on as "".
      final String size = data.optString("size");
      final String title = data.optString("title");
      Logger2.debug(" size=" + size + "; title=" + title);
      if (StringUtils.isNotEmpty(size)) {
        try {
          // Errors from the fragment are only logged, so the action still counts as handled.
          applyWebappSize(size, title);
        } catch (Exception e) {
          Logger2.error("onToggleWebappSize error: " + e, e);
        }
      }
      retVal = null;
    } else {
      retVal = super.preProcessCustomSentData(input_, customDataAction_);
    }
    return retVal;
  }
  
  /**
   * Stores the new size and lets the fragment fit the web app in "extended" or "regular" mode.
   */
  private void applyWebappSize(final String newSize_, final String title_) {
    // Stored before the fragment check, so the size is remembered even when no fragment is
    // attached.
    webappSize = newSize_;
    final VideoFragment fragment = (VideoFragment)fragment();
    if (fragment != null) {
      fragment.onToggleWebappSize(newSize_, title_);
    }
  }
  
  @Override
  public List experiments() {
    List retVal = null;
    // Returns null, meaning no experiments, when the device has no picture-in-picture support.
    if (PipUtils.isPipSupported()) {// request picture-in-picture support.
      retVal = Arrays.asList(new String[]{"PIC_IN_PIC"});
    }
    return retVal;
  }

  @Override
  public String webAppPage() {
    // Video broadcasts are pushed using video.html.
    return "video.html";
  }

  // Keeps the subscription while picture-in-picture is enabled.
  @Override
  public void pauseSubscription() {
    // Checked at each pause, so turning picture-in-picture off later lets the next pause go
    // through.
    if (!PipUtils.isPipEnabled()) {
      super.pauseSubscription();
    }
  }
}
