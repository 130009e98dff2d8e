/*
 * Fetches screener metadata from a fixed scanner URL and caches one parsed ScreenerMetadata for
 * each ScreenerOptions value. loadMetadata answers from the cache when it can. Otherwise it sends
 * a GET through AlertManager, parses the string reply, stores it and reports success. clear
 * empties the cache, so the next call fetches again.
 */
package yb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import text.Logger;

import utils.AlertManager;
import utils.NamedLogger;
import utils.ResultCallback;

public class ScreenersManager {

	public static final ScreenersManager INSTANCE = new ScreenersManager();

	public final String BASE_URL = "tws.proxy/hmds/scanner/";
	public final String METADATA_URL = BASE_URL + "predefinedMetaData";

	public final Logger logger = new NamedLogger("ScreenersManager");
	public final Map<ScreenerMetadata.ScreenerOptions, ScreenerMetadata> metadataCache = new ConcurrentHashMap<>();

	public ScreenersManager() {
	}

	public static ScreenersManager getInstance() {
		return INSTANCE;
	}

	public void clear() {
		metadataCache.clear();
	}

	/**
	 * A cache hit calls onSuccess at once on the caller's thread, before the method returns.
	 */
	public void loadMetadata(ScreenerMetadata.ScreenerOptions screenerOptions, ResultCallback callback) {
		ScreenerMetadata metadata = metadataCache.get(screenerOptions);

		if (metadata != null) {
			callback.onSuccess(metadata);
			return;
		}


		AlertManager.sendRequest(METADATA_URL, null, "GET", null, screenerOptions.toParams(), new ResultCallback() {
			@Override
			public void onFailure(String reason) {
				logger.err(".requestScannersMetadata request failed: " + reason);
				callback.onFailure(reason);
			}

			@Override
			public void onSuccess(Object result) {
				this.parseResponse((String) result);
			}

			public void parseResponse(String data) {
				logger.log(".requestScannersMetadata done. Response" + data);
				try {
					JSONObject json = new JSONObject(data);
					ScreenerMetadata metadata = new ScreenerMetadata(json);
					// Only successful parses are cached, so the next call retries after a failed
					// request or a reply that fails to parse.
					metadataCache.put(screenerOptions, metadata);
					callback.onSuccess(metadata);
				} catch (JSONException e) {
					// The message for the callback includes the full reply, while the log line
					// carries only the cause.
					callback.onFailure("Failed to parse response. Cause:" + e.getMessage() + "\nResponse:" + data);
					logger.err("Failed to parse response. Cause:" + e.getMessage());
				}
			}
		});
	}
}
