package miscurls;

import com.connection.connect.ConnectionParams;

import atws.shared.app.MiscUrlsUpdater;

/** Checks with the URL delivery service whether the connection host may be used without SSL. */
public class MiscUrlService {
    /** The alias of the property that tells a host's non-SSL support ("1" when it has it). */
    public static final String SSL_ALIAS = "nossl";

    private static final MiscUrlService INSTANCE = new MiscUrlService();

    /** The same callback as the URL updater's; SSL checks use its onSslResponse/onDone/onTimeout names. */
    public interface Callback extends MiscUrls.Callback {
    }

    public static MiscUrlService getInstance() {
        return INSTANCE;
    }

    /** Asks for the host's SSL property; the answer comes to the callback. */
    public void checkSsl(ConnectionParams params, Callback callback) {
        MiscUrlsUpdater.updateMiscUrls(callback, SSL_ALIAS);
    }
}
