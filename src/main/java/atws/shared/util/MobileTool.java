package atws.shared.util;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import atws.shared.activity.base.ActivityHost;
import atws.shared.app.BaseClient;

import org.json.JSONArray;

import utils.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's tools that links address in its own "tws" scheme ("tws://faq/some_topic", "tws://finlens/..."): web
 * pages and screens can open them by such a link. {@link #getMobileToolByURI} finds the tool of a link and
 * {@link #open} opens it.
 */
public enum MobileTool {
    FAQ("faq"),
    FIN_LENS("finlens"),
    IMPACT_LENS("impactlens"),
    RELOGIN_LIVE("relogin_live"),
    CLOSE_TOOL("closetool");

    /** Who opens a tool link: it may give the page title. */
    public interface PageConfigListener {
        String getTitle();
    }

    /** A web page opening a tool: its url parameters and the subscription that shows it. */
    public interface ItemsProvider extends PageConfigListener {
        List getUrlParams();

        ActivityHost getSubscription();
    }

    /** The hosts that a web app may navigate to, and its title. */
    public interface HostInfo extends PageConfigListener {
        List getHosts();

        String getTitle();
    }

    /** Items (e.g. tool links) offered with a login, and the title of their choice. */
    public interface ListProvider {
        List getItems();

        String getTitle();
    }

    /** State of the device's connection that a login looks at. */
    public interface Params {
        boolean isConnected();
    }

    private final String m_name;

    MobileTool(String name) {
        m_name = name;
    }

    public String toolName() {
        return m_name;
    }

    /** The tool's own link, e.g. "tws://faq". */
    public String url() {
        return UrlUtil.IN_APP_SCHEME + "://" + m_name;
    }

    /** The tool that the "tws" link addresses (by its host), null for other links. */
    public static MobileTool getMobileToolByURI(Uri uri) {
        if (uri == null || !UrlUtil.isInAppScheme(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        String host = uri.getHost().toLowerCase(Locale.US);
        for (MobileTool t : values()) {
            if (t.m_name.equals(host)) {
                return t;
            }
        }
        return null;
    }

    /** The names of the tools, as the order bot is told. */
    public static JSONArray getJSONArrayOfSupportedTools() {
        JSONArray a = new JSONArray();
        for (MobileTool t : values()) {
            a.put(t.m_name);
        }
        return a;
    }

    /** "supports_<tool>" flags for the web apps, one per tool. */
    public static List<Pair<String, Object>> getToolsFeatureFlags() {
        List<Pair<String, Object>> flags = new ArrayList<>();
        for (MobileTool t : values()) {
            flags.add(new Pair<>("supports_" + t.m_name, Boolean.TRUE));
        }
        return flags;
    }

    /** The part of the link after the tool, without the leading slash; "" when none. */
    private static String toolPath(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Opens the tool for the link from the activity. Returns null when it opened, or the reason why it could not.
     */
    public String open(Activity activity, Uri uri, PageConfigListener listener) {
        String title = listener != null ? listener.getTitle() : null;
        String path = toolPath(uri);
        switch (this) {
            case FAQ:
                FaqUtils.openFaqInActivity(path, title, false);
                return null;
            case FIN_LENS:
            case IMPACT_LENS: {
                ActivityHost host = listener instanceof ItemsProvider ? ((ItemsProvider) listener).getSubscription() : null;
                if (host == null) {
                    return "No page to open " + uri + " from";
                }
                String relative = m_name + (path.isEmpty() ? "" : "/" + path);
                host.launchWebApp(activity, relative, true, title, null);
                return null;
            }
            case RELOGIN_LIVE:
                BaseClient client = BaseClient.getInstance();
                if (client == null) {
                    return "Not connected";
                }
                client.startLoginWithFlag(null, false);
                return null;
            case CLOSE_TOOL:
                if (activity != null) {
                    activity.finish();
                }
                return null;
            default:
                return "Unknown tool " + uri;
        }
    }
}
