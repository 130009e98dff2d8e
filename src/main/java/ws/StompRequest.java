package ws;

import text.Logger;
import text.StringUtils;
import utils.PrivacyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public abstract class StompRequest {
    public final Map m_headers = new HashMap();

    public StompRequest(String aXTarget) {
        putHeader(HEADER_TARGET, aXTarget);
    }

    public void putHeader(String aName, String aValue) {
        m_headers.put(aName, aValue);
    }

    public String getBody() {
        return "";
    }

    public String getHeader(String aName) {
        return (String) m_headers.get(aName);
    }

    public String toFrame() {
        StringBuilder tRes = new StringBuilder();
        tRes.append(getRequestType().getName());
        char tLf = '\n';
        tRes.append(tLf);//commandLine
        appendHeaders(tRes, m_headers);
        return tRes.append(tLf).append(getBody())//headers and body
                .append('\u0000').toString();
    }

    protected static final String HEADER_TARGET = "x-target";
    protected static final String HEADER_ID = "id";
    protected static final String HEADER_DESTINATION = "destination";

    public abstract RequestType getRequestType();

    public final void appendHeaders(StringBuilder aBaseStr, Map aHeaders) {
        if (aHeaders != null) {
            char tLf = '\n';
            for (Object obj : aHeaders.entrySet()) {
                Map.Entry tEntry = (Map.Entry) obj;
                aBaseStr.append((String) tEntry.getKey()).append(':')
                        .append((String) tEntry.getValue()).append(tLf);
            }
        }
    }

    public String getTarget() {
        return Objects.requireNonNull(getHeader(HEADER_TARGET));
    }

    public enum RequestType {
        CONNECT("CONNECT"),
        SEND("SEND"),
        ;

        private final String m_name;

        RequestType(String aName) {
            m_name = aName;
        }

        public String getName() {
            return m_name;
        }
    }

    public static class ConnectRequest extends StompRequest {

        public ConnectRequest(String aXTarget) {
            super(aXTarget);
        }

        @Override
        public RequestType getRequestType() {
            return RequestType.CONNECT;
        }
    }

    public static class SendRequest extends StompRequest {


        public final String body;

        public SendRequest(String aId, String aXTarget, String aDestination, Map aExtra, String aBody) {
            super(aXTarget);
            putHeader(HEADER_ID, aId);
            putHeader(HEADER_DESTINATION, aDestination);
            if (aExtra != null) {
                aExtra.forEach((BiConsumer<String, String>) this::putHeader);
            }
            body = aBody;
        }

        public static SendRequest parse(String aRawData, Logger aCrmLog) {
            char tLf = '\n';
            PrivacyUtil tLto = new PrivacyUtil(aCrmLog, "MessageRequest.StompRequest");
            String tMessageId = null;
            String tXTarget = null;
            String tDestination = null;
            String tBody = "";
            if (StringUtils.isNotEmpty(aRawData)) {
                if (!aRawData.endsWith("\u0000")) {
                    tLto.err(".parseRawData invalid format of message. Tail is wrong. Message: '" + aRawData + "'");
                    return null;
                }
                String[] tSplit = aRawData.substring(0, aRawData.length() - 1).split("\n", -1);
                if (tSplit.length < 4) {
                    tLto.err(".parseRawData invalid format of message. Message is too short. Message: '" + aRawData + "'");
                    return null;
                }
                int tIdx1 = aRawData.indexOf(tLf);
                int tIdx2 = aRawData.indexOf("" + tLf + tLf);
                if (tIdx2 < 0) {
                    tLto.err(".parseRawData invalid format of message. No blank line after headers. Message: '" + aRawData + "'");
                    return null;
                }
                String tTmpHeaders = aRawData.substring(tIdx1 + 1, tIdx2);
                String[] tHeaders = tTmpHeaders.split("\n");
                Map tHeadersMap = new HashMap();
                for (String tHeader : tHeaders) {
                    if (StringUtils.isNotEmpty(tHeader) && tHeader.contains(":")) {
                        String[] tKv = tHeader.split(":", 2);
                        tHeadersMap.put(tKv[0], tKv[1]);
                    }
                }
                tMessageId = (String) tHeadersMap.remove("id");
                tXTarget = (String) tHeadersMap.remove("x-target");
                tDestination = (String) tHeadersMap.remove("destination");
                if (StringUtils.isEmpty(tMessageId) || StringUtils.isEmpty(tXTarget) || StringUtils.isEmpty(tDestination)) {
                    tLto.err(String.format(".parseRawData mandatory header(s) missed. '%s' = '%s', '%s' = '%s', '%s' = '%s'", "id", tMessageId, "x-target", tXTarget, "destination", tDestination));
                    return null;
                }
                tBody = StringUtils.stripNull(aRawData.substring(tIdx2 + 2, aRawData.length() - 1));
                if (StringUtils.isNotEmpty(tMessageId) && StringUtils.isNotEmpty(tXTarget) && StringUtils.isNotEmpty(tDestination)) {
                    return new SendRequest(tMessageId, tXTarget, tDestination, tHeadersMap, tBody);
                }
            } else {
                tLto.err(".parseRawData: parseRawData is empty or null");
            }

            return null;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public RequestType getRequestType() {
            return RequestType.SEND;
        }

        public String getId() {
            return Objects.requireNonNull(getHeader("id"));
        }

        /** The id, or null where the message has none. */
        public String getId2() {
            return getHeader("id");
        }


    }

}
