/*
 * Lazily creates one shared storage for flag images. A symbol maps to a file name by adding
 * ".png". `requestBaseUrl` asks the links service for the flag links, takes the resolved address
 * of the BASE_URL item as the base URL, and then calls `onLinksReady`. Files are written through
 * the shared FileSinkImpl sink.
 */
package app.flags2;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import control.LinksCache;

import files.AbstractStorage;
import files.FileSink;
import files.FileSinkImpl;

import app.links.LinkItem;
import app.links.LinksCallback;

import text.StringUtils;

import utils.FeatureDef;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads flag images.
 * The base URL used to resolve image locations is requested from the links service.
 */
public class FlagImageLoader extends AbstractStorage {

    public static final AtomicReference<AbstractStorage> instance = new AtomicReference<>();

    public static AbstractStorage getInstance() {
        // `updateAndGet` installs the first instance atomically. Under contention the function may
        // run again, and any extra loader built that way is discarded.
        return instance.updateAndGet(current -> createIfAbsent(current));
    }

    public static AbstractStorage createIfAbsent(AbstractStorage current) {
        return current == null ? new FlagImageLoader() : current;
    }

    @Override
    public FileSink getSink() {
        return FileSinkImpl.getInstance();
    }

    public static String toPngName(String symbol) {
        // The null check runs only when checks are enabled. Otherwise string concatenation turns a
        // null symbol into "null.png".
        if (FeatureDef.checksEnabled()) {
            Objects.requireNonNull(symbol);
        }
        return symbol + ".png";
    }

    @Override
    public void requestBaseUrl() {
        LinksCache.getInstance().requestLinks("fx_flag_url", new LinksCallback() {
            @Override
            public void onError(String failureInfo) {
                FlagImageLoader.this.getLogger().err("requestLinks.failed: " + failureInfo);
            }

            @Override
            public void deliver(Map links) {
                // The link map is logged only after sanitizing, and as null when it is empty.
                String logData = StringUtils.isEmptyMap(links) ? null : links.toString();
                if (StringUtils.isNotEmpty(logData)) {
                    logData = BaseUIUtil.sanitizeForLog(logData);
                }

                FlagImageLoader.this.getLogger().log("requestLinks.onLinks OK: " + logData);
                List<LinkItem> urls = (List<LinkItem>) links.get("fx_flag_url");
                // If the key is missing, an error is logged and `onLinksReady` is not called.
                if (urls == null) {
                    FlagImageLoader.this.getLogger().err(".onLinks. Link data was not found in response");
                    return;
                }

                for (LinkItem item : urls) {
                    // The last BASE_URL item wins. Off the public network, a fixed base address
                    // replaces the resolved one.
                    if ("BASE_URL".equals(item.getText())) {
                        FlagImageLoader.this.baseUrl = item.getResolvedUrl();
                        if (!AppConfig.instance.isPublicNetwork()) {
                            FlagImageLoader.this.baseUrl = "http://test-web.example/assets/fx/flags/";
                        }
                    }
                }

                // This runs even when no BASE_URL item was found, leaving `baseUrl` as it was.
                FlagImageLoader.this.onLinksReady();
            }
        });
    }

    @Override
    public String getName() {
        return "FlagImageLoader";
    }
}
