package utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Builds the query part of URLs in a StringBuilder: each parameter goes after "?" when the URL has
 * no query yet and after "&" otherwise. The plain forms append the value as given (already
 * encoded); the text forms URL-encode it.
 */
public class UrlParams {

    /** Longest stretch of received data that goes into a log line. */
    public static final int LOG_LIMIT = 1000;

    /** Puts "?" or "&" at the end unless the query is already open there. */
    public static StringBuilder startQuery(StringBuilder sb) {
        int len = sb.length();
        char last = len > 0 ? sb.charAt(len - 1) : 0;
        if (sb.indexOf("?") < 0) {
            sb.append('?');
        } else if (last != '?' && last != '&') {
            sb.append('&');
        }
        return sb;
    }

    /** Drops a dangling "?" or "&". */
    public static StringBuilder endQuery(StringBuilder sb) {
        int len = sb.length();
        if (len > 0 && (sb.charAt(len - 1) == '&' || sb.charAt(len - 1) == '?')) {
            sb.setLength(len - 1);
        }
        return sb;
    }

    public static StringBuilder appendTerminator(StringBuilder sb) {
        return endQuery(sb);
    }

    /** Appends a ready "name=value" pair. */
    public static StringBuilder appendParam(StringBuilder sb, String pair) {
        return startQuery(sb).append(pair);
    }

    public static StringBuilder appendParam(StringBuilder sb, String name, Object value) {
        return startQuery(sb).append(name).append('=').append(value);
    }

    public static StringBuilder addParam(StringBuilder sb, String name, Object value) {
        return appendParam(sb, name, value);
    }

    public static StringBuilder appendRawParam(StringBuilder sb, String name, String value) {
        return appendParam(sb, name, value);
    }

    public static StringBuilder appendTextParam(StringBuilder sb, String name, String value) {
        return appendParam(sb, name, encode(value));
    }

    public static StringBuilder appendBooleanParam(StringBuilder sb, String name, boolean value) {
        return appendParam(sb, name, Boolean.toString(value));
    }

    public static StringBuilder addBooleanParam(StringBuilder sb, String name, boolean value) {
        return appendBooleanParam(sb, name, value);
    }

    /** A flag parameter is written only when set: "name=true". */
    public static StringBuilder appendFlag(StringBuilder sb, String name, Boolean value) {
        return Boolean.TRUE.equals(value) ? appendBooleanParam(sb, name, true) : sb;
    }

    /** Appends each entry, its value URL-encoded; a null map adds nothing. */
    public static StringBuilder appendTo(StringBuilder sb, Map params) {
        if (params != null) {
            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                appendTextParam(sb, String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString());
            }
        }
        return sb;
    }

    public static StringBuilder appendParams(StringBuilder sb, Map params) {
        return appendTo(sb, params);
    }

    /** True when the query holds the given "name=" part. */
    public static boolean hasParam(CharSequence url, String namePart) {
        String s = url.toString();
        return s.contains("?" + namePart) || s.contains("&" + namePart);
    }

    /** Replaces every occurrence of the target in the builder. */
    public static StringBuilder replace(StringBuilder sb, String target, String value) {
        int idx = sb.indexOf(target);
        while (idx >= 0) {
            sb.replace(idx, idx + target.length(), value);
            idx = sb.indexOf(target, idx + value.length());
        }
        return sb;
    }

    /** The query parameters of a URI, in order; a repeated name keeps its first value. */
    public static Map<String, String> parseParams(Uri uri) {
        Map<String, String> result = new LinkedHashMap<>();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
        }
        return result;
    }

    /** The parameters every page gets when nothing more specific is known. */
    public static Map<String, String> getDefaults() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("platform", "android");
        result.put("lang", Locale.getDefault().getLanguage());
        return result;
    }

    /** Where the current user name comes from; the platform installs it at the start. */
    static Supplier<String> s_userName = () -> null;

    /** The user name the current session runs under. */
    public static String getUserName() {
        return s_userName.get();
    }

    /** The token of the REST API's sign-on (the SSO parameters kept for its service); null until they arrive. */
    public static String getToken() {
        return ssoserver.RestWebAppSsoParamsMgr.getSsoParams(ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2).getToken();
    }

    public static int logLimit() {
        return LOG_LIMIT;
    }

    public static int current() {
        return LOG_LIMIT;
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
