package melneno;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.web.WebAppParams;
import utils.Logger2;

/**
 * Process-wide store of the init params of each REST web app, filled from the links service or
 * from the stored web app configuration. Listeners hear of every change.
 */
public class WebDrivenManager {
    private static final Map<RestWebAppType, WebDrivenManager> s_managers = new ConcurrentHashMap<>();
    private static final List<Runnable> s_descriptorListeners = new CopyOnWriteArrayList<>();

    private final RestWebAppType m_type;
    private final WebAppParams m_params;

    private WebDrivenManager(RestWebAppType type, WebAppParams params) {
        m_type = type;
        m_params = params;
    }

    public WebAppParams params() { return m_params; }

    public WebAppParams getParams() { return m_params; }

    public WebAppParams initData() { return m_params; }

    /** The manager of the type, or null while its params are unknown. */
    public static WebDrivenManager find(RestWebAppType type) {
        return type == null ? null : s_managers.get(type);
    }

    public static WebDrivenManager forType(RestWebAppType type) {
        return find(type);
    }

    public static WebDrivenManager findWebApp(RestWebAppType type) {
        return find(type);
    }

    public static void put(RestWebAppType type, WebAppParams params) {
        if (type == null || params == null) {
            return;
        }
        s_managers.put(type, new WebDrivenManager(type, params));
        notifyListeners();
    }

    public static void storeParams(RestWebAppType type, WebAppParams params) {
        put(type, params);
    }

    /**
     * Takes the stored web app configuration: a JSON object whose keys are code names and whose
     * values hold the "url" of that web app. Unknown code names and entries without url are skipped.
     */
    public static void initialize(String configuration) {
        try {
            JSONObject json = new JSONObject(configuration);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                RestWebAppType type = RestWebAppType.fromCodeName(key);
                JSONObject entry = json.optJSONObject(key);
                String url = entry != null ? entry.optString("url", null) : json.optString(key, null);
                if (type != null && url != null && url.length() > 0) {
                    s_managers.put(type, new WebDrivenManager(type, new WebAppParams().setUrl(url)));
                }
            }
        } catch (JSONException e) {
            Logger2.err("WebDrivenManager.initialize failed: " + e);
        }
        notifyListeners();
    }

    /** Forgets all params, e.g. when another user logs in. */
    public static void clear() {
        s_managers.clear();
        notifyListeners();
    }

    public static void addDescriptorListener(Runnable listener) {
        if (listener != null && !s_descriptorListeners.contains(listener)) {
            s_descriptorListeners.add(listener);
        }
    }

    public static void removeDescriptorListener(Runnable listener) {
        s_descriptorListeners.remove(listener);
    }

    private static void notifyListeners() {
        for (Runnable listener : new ArrayList<>(s_descriptorListeners)) {
            listener.run();
        }
    }

    @Override
    public String toString() {
        return "WebDrivenManager[" + m_type + " " + m_params + "]";
    }

    /** Same as addDescriptorListener: runs the listener each time the web app descriptors change. */
    public static void register(Runnable listener) {
        addDescriptorListener(listener);
    }

    public static void unregister(Runnable listener) {
        removeDescriptorListener(listener);
    }
}
