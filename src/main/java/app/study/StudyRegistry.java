package app.study;

import app.tagging.FieldTags;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;
import utils.StringList;

/**
 * The chart studies: those the backend offers, in groups (its study config), and those the user
 * put on the charts, with their parameter values. The backend's config ("SC"; reply JSON_PAYLOAD
 * {"groups": [...], "studies": [...]}, each as {@link #loadStudies} reads it) is kept as text so
 * that it can be saved and loaded again; the user's studies are kept as text too
 * ({@link #getUserStudiesConfig()}).
 */
public final class StudyRegistry {

    /** The newest study version the charts can draw; newer ones aren't offered. */
    public static final int SUPPORTED_VERSION = 1;

    /** The groups of the studies offered (StudyGroup), in the backend's order. */
    public static final List STUDY_GROUPS = new ArrayList();

    /** The backend's study config and group config as last loaded (null: none yet). */
    public static volatile String studyConfig;
    public static volatile String studyGroupConfig;

    private static final List<StudySettings> s_userStudies = new ArrayList<>();
    private static final List<Runnable> s_waiting = new ArrayList<>();

    private StudyRegistry() {
    }

    public static boolean isStudyConfigReady() {
        return studyConfig != null;
    }

    /**
     * Asks the backend for the study config; when it is in (or the request fails: charts then go on
     * without studies) the runnable runs. Calls while a request runs wait for the same reply.
     */
    public static void requestStudyConfig(final Runnable onReady) {
        synchronized (s_waiting) {
            s_waiting.add(onReady);
            if (s_waiting.size() > 1) {
                return;
            }
        }
        ConnectionController controller = ConnectionController.getInstance();
        if (controller == null) {
            runWaiting();
            return;
        }
        controller.sendMessage(new BaseRequest("SC"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                try {
                    JSONObject o = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                    JSONArray groups = o.optJSONArray("groups");
                    JSONArray studies = o.optJSONArray("studies");
                    loadStudies(groups != null ? groups.toString() : "[]", studies != null ? studies.toString() : "[]");
                } catch (JSONException | RuntimeException e) {
                    Logger2.logError("StudyRegistry: bad study config " + message, e);
                }
                runWaiting();
            }

            @Override
            public void onFail(String reason) {
                Logger2.error("StudyRegistry: study config failed: " + reason);
                runWaiting();
            }
        });
    }

    private static void runWaiting() {
        List<Runnable> waiting;
        synchronized (s_waiting) {
            waiting = new ArrayList<>(s_waiting);
            s_waiting.clear();
        }
        for (Runnable r : waiting) {
            r.run();
        }
    }

    /**
     * Loads the offered studies. groupConfig: [{"id", "title"}]; config: [{"id", "name", "group",
     * "description", "version", "timeZone", "params": [{"id", "name", "type": "int"|"double"|"choice",
     * "values": {secType or "*": default value}, "min", "max", "format", "default",
     * "choices": {secType or "*": [allowed values]}}]}]. Unreadable text loads nothing. The user's
     * studies stay.
     */
    public static synchronized void loadStudies(String groupConfig, String config) {
        if (groupConfig == null || config == null) {
            return;
        }
        try {
            JSONArray groups = new JSONArray(groupConfig);
            JSONArray studies = new JSONArray(config);
            List<StudyGroup> result = new ArrayList<>();
            Map<String, StudyGroup> byId = new HashMap<>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                StudyGroup group = new StudyGroup(g.optString("id", null), g.optString("title", null));
                result.add(group);
                byId.put(group.getId(), group);
            }
            for (int i = 0; i < studies.length(); i++) {
                JSONObject s = studies.getJSONObject(i);
                String groupId = s.optString("group", null);
                StudyGroup group = byId.get(groupId);
                if (group == null) {
                    group = new StudyGroup(groupId, groupId);
                    result.add(group);
                    byId.put(groupId, group);
                }
                group.addStudy(parseStudy(s, group));
            }
            STUDY_GROUPS.clear();
            STUDY_GROUPS.addAll(result);
            studyGroupConfig = groupConfig;
            studyConfig = config;
        } catch (JSONException e) {
            Logger2.logError("StudyRegistry: bad study config", e);
        }
    }

    private static StudySettings parseStudy(JSONObject s, StudyGroup group) throws JSONException {
        StudySettings study = new StudySettings(s.getString("id"), s.optString("name", s.getString("id")), group.getId(),
                s.optString("description", null), s.optInt("version", 1), group, s.optString("timeZone", null));
        JSONArray params = s.optJSONArray("params");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            String id = p.getString("id");
            String name = p.optString("name", id);
            Map values = toMap(p.optJSONObject("values"));
            String type = p.optString("type", "int");
            StudyParameter parameter;
            if ("double".equals(type)) {
                parameter = new StudyParameter.StudyParameterDouble(id, name, values, p.optDouble("min", 0), p.optDouble("max", Double.MAX_VALUE),
                        p.optString("format", null), p.optDouble("default", 0));
            } else if ("choice".equals(type)) {
                Map choices = new HashMap();
                JSONObject c = p.optJSONObject("choices");
                for (Iterator it = c != null ? c.keys() : new ArrayList().iterator(); it.hasNext(); ) {
                    String secType = (String) it.next();
                    JSONArray list = c.getJSONArray(secType);
                    StringList strings = new StringList();
                    for (int j = 0; j < list.length(); j++) {
                        strings.add(list.getString(j));
                    }
                    choices.put(secType, strings);
                }
                parameter = new StudyParameter.StudyParameterMapped(id, name, values, p.optString("default", null), choices);
            } else {
                parameter = new StudyParameter.StudyParameterInteger(id, name, values, p.optInt("min", 0), p.optInt("max", Integer.MAX_VALUE));
            }
            parameter.applyLookup("*");
            study.addParameter(parameter);
        }
        return study;
    }

    private static Map toMap(JSONObject o) throws JSONException {
        Map map = new HashMap();
        for (Iterator it = o != null ? o.keys() : new ArrayList().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            map.put(key, o.getString(key));
        }
        return map;
    }

    /** The offered study of the id, or null. */
    public static synchronized StudySettings findStudy(String id) {
        for (Object g : STUDY_GROUPS) {
            for (StudySettings study : ((StudyGroup) g).getStudies()) {
                if (study.getId().equals(id)) {
                    return study;
                }
            }
        }
        return null;
    }

    /**
     * Loads the user's studies as {@link #getUserStudiesConfig()} wrote them; studies that are no
     * longer offered are left out.
     */
    public static synchronized void loadUserStudies(String config) {
        s_userStudies.clear();
        if (config == null || config.length() == 0) {
            return;
        }
        for (String entry : config.split(";")) {
            if (entry.length() < 2) {
                continue;
            }
            String[] parts = entry.substring(1).split("\\|");
            StudySettings offered = findStudy(parts[0]);
            if (offered == null) {
                continue;
            }
            Map values = new HashMap();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    values.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
            }
            StudySettings study = offered.copy();
            study.applyValues(values);
            study.setEnabled(entry.charAt(0) == '+');
            s_userStudies.add(study);
        }
    }

    /**
     * The user's studies as text: each "+" (shown) or "-" (hidden) and its key ("ID|a=1|b=2"),
     * separated by ';'.
     */
    public static synchronized String getUserStudiesConfig() {
        StringBuilder sb = new StringBuilder();
        for (StudySettings study : s_userStudies) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(study.isEnabled() ? '+' : '-').append(study.getKey());
        }
        return sb.toString();
    }

    /** The user's studies, in the order they were added. */
    public static synchronized List getStudies() {
        return new ArrayList<>(s_userStudies);
    }

    /** A study the user puts on the charts; it comes last. */
    public static synchronized void addStudy(StudySettings study) {
        s_userStudies.add(study);
    }

    /** The user changed the study (its values or whether it shows): it stays where it is. */
    public static synchronized void updateStudy(StudySettings study) {
        if (!s_userStudies.contains(study)) {
            s_userStudies.add(study);
        }
    }

    public static synchronized boolean hasActiveStudies() {
        for (StudySettings study : s_userStudies) {
            if (study.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The studies a chart of the sec type asks for: the key with values of each shown study, or
     * null when none shows.
     */
    public static synchronized List getStudyList(String secType) {
        List result = new ArrayList();
        for (StudySettings study : s_userStudies) {
            if (study.isEnabled()) {
                result.add(study.getKeyWithValues(secType));
            }
        }
        return result.isEmpty() ? null : result;
    }
}
