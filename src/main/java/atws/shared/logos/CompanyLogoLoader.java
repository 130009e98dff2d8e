/*
 * Fetches company logo images by contract conid on top of AbstractStorage, which does the actual
 * loading. Each logo file name joins the conid and a CompanyLogoType id, and buildUrl marks every
 * request as conid-based. loadLinks must deliver before the base URL is set; it then calls
 * onLinksLoaded. Callers either preload a logo (loadLogoForContract, loadLogoForConid) or fetch
 * one through a Callback (loadLogo, loadLogoForContractAsync). When the contract comes from a
 * DataProvider, only stock contracts are loaded.
 */
package atws.shared.logos;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import files.AbstractStorage;
import files.FileSink;
import app.links.LinkItem;
import app.links.LinksCallback;
import app.contracts.SecType;
import files.FileSinkImpl;

import control.DataProvider;
import control.LinksCache;

import text.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import utils.Logger2;

public class CompanyLogoLoader extends AbstractStorage {
    public static final AtomicReference<CompanyLogoLoader> instance = new AtomicReference<>();

    /**
     * Creates the shared loader on first call; updateAndGet may run the lambda more than once
     * under contention, but only one instance is kept in instance.
     */
    public static CompanyLogoLoader getInstance() {
        return instance.updateAndGet(loader -> loader == null ? new CompanyLogoLoader() : loader);
    }

    /**
     * Each id is the suffix put into the logo file name, so ORIGINAL, WHITE and GRAYSCALE for one
     * conid map to three different files.
     */
    public enum CompanyLogoType {
        ORIGINAL("0"),
        WHITE("1"),
        GRAYSCALE("2");

        private final String m_id;

        CompanyLogoType(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    /**
     * When Logger2.isNull reports the conid as null, the callback is answered at once with null
     * and no load starts.
     */
    public void loadLogo(Integer conid, CompanyLogoType logoType, int logoSizePx, Callback callback) {
        if (!Logger2.isNull(conid)) {
            loadImage(logoFileName(conid.toString(), logoType), logoSizePx, callback);
        } else {
            callback.onResult(null);
        }
    }

    @Override
    public FileSink getSettings() {
        return FileSinkImpl.getInstance();
    }

    @Override
    public void loadLinks() {
        LinksCache.getInstance().requestLinks("company_logo", new LinksCallback() {
            @Override public void onError(final String reason) {
                CompanyLogoLoader.this.logger().err("requestLinks.failed: " + reason);
            }

            // Logs the payload, then takes the list stored under "company_logo". Each item whose
            // text matches sets the base URL, so a later match overrides an earlier one.
            // onLinksLoaded runs whenever the list exists, even if no item matched.
            @Override public void deliver(Map linksData) {
                String data = StringUtils.isNullOrEmpty(linksData) ? null : linksData.toString();
                if (StringUtils.isNotEmpty(data)) {
                    data = BaseUIUtil.formatForLog(data);
                }
                CompanyLogoLoader.this.logger().log("requestLinks.onLinks OK: " + data);

                List<LinkItem> linkItems = (List<LinkItem>) linksData.get("company_logo");
                if (linkItems == null) {
                    CompanyLogoLoader.this.logger().err(".onLinks. Link data was not found in response");
                } else {
                    for (LinkItem item : linkItems) {
                        if ("company_logo".equals(item.getText())) {
                            // On a public network the URL comes from the link item; otherwise a
                            // fixed URL is used.
                            CompanyLogoLoader.this.setBaseUrl(
                                    AppConfig.instance.isPublicNetwork()
                                    ? item.getResolvedUrl()
                                    : "https://api.example/v1/api/benzinga/image/"
                            );
                        }
                    }
                    CompanyLogoLoader.this.onLinksLoaded();
                }
            }
        });
    }

    @Override
    public String getName() {
        return "CompanyLogoLoader";
    }

    @Override
    public String buildUrl(String symbol) {
        return super.buildUrl(symbol) + "?useConid=1";
    }

    public void loadLogoForContract(final DataProvider dataProvider, CompanyLogoType logoType) {
        if (dataProvider == null || !SecType.isStock(dataProvider.getContext())) {
            return;
        }

        loadLogoForConid(dataProvider.getDescriptor().getConid(), logoType);
    }

    /** Asks for the logo of the contract ahead of showing it. */
    public void requestLogo(DataProvider dataProvider, CompanyLogoType logoType) {
        loadLogoForContract(dataProvider, logoType);
    }

    public void loadLogoForConid(Integer conid, CompanyLogoType logoType) {
        if (!Logger2.isNull(conid)) {
            preloadImage(logoFileName(conid.toString(), logoType));
        }
    }

    /**
     * Answers with null when there is no provider, the contract is not a stock or its conid is
     * unset; otherwise loads the image at the given pixel size.
     */
    public void loadLogoForContractAsync(DataProvider dataProvider, CompanyLogoType logoType, int logoSizePx, Callback callback) {
        if (dataProvider == null || !SecType.isStock(dataProvider.getContext())
                || StringUtils.isUnset(dataProvider.getDescriptor().getConid())
        ) {
            callback.onResult(null);
        } else {
            loadImage(logoFileName(Integer.toString(dataProvider.getDescriptor().getConid()), logoType), logoSizePx, callback);
        }
    }

    /**
     * For conid 8314 and WHITE the name is 8314_1.png.
     */
    public static String logoFileName(String ticker, CompanyLogoType logoType) {
        return StringUtils.notNull(ticker) + "_" + logoType.id() + ".png";
    }
}
