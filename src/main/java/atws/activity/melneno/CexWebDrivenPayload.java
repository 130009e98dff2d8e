package atws.activity.melneno;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.CustomDataFiller;

/**
 * The same as CustomDataFiller but filling "CEX" in header.
 */
public class CexWebDrivenPayload extends CustomDataFiller {
  public final String cexValue;

  public CexWebDrivenPayload(final String url_, final String html_, final String cexValue_) {
    super(url_, html_);
    cexValue = cexValue_;
  }

  /** The CEX value made of the params, as a JSON object. */
  public CexWebDrivenPayload(final String url_, final String html_, final java.util.Map<String, String> params_) {
    this(url_, html_, params_ != null ? new JSONObject(params_).toString() : null);
  }

  @Override
  public void fillCustomData(final JSONObject output_) throws JSONException {
    // A null value leaves "CEX" out of the output entirely.
    if (cexValue != null) {
      output_.put("CEX", cexValue);
    }
  }
}
