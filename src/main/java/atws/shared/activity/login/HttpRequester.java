/*
 * Sends the maintenance status query over HTTP and passes the outcome to a LoginCallback. When
 * useTestData is set, request answers at once with canned JSON. Otherwise it builds a DownloadTask
 * and queues it on one background thread. The task opens the connection, posts the JSON body (or
 * sends a GET when there is none), reads the reply and maps it to onSuccess, onLoginComplete or
 * onFailure. The two static flags are shared by every caller and are read on each request.
 */
package atws.shared.activity.login;

import atws.shared.persistent.MiscUrlStorage;
import atws.shared.util.BaseUIUtil;

import http.HttpCnx;

import text.StringUtils;

import threads.NamedThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.Logger2;

public class HttpRequester {
    /**
     * Used both to encode the request body and to decode the response.
     */
    public static final String charsetName = StandardCharsets.UTF_8.name();
    public static final HttpRequester instance = new HttpRequester();
    /**
     * When true, requests go to the fixed test endpoint and carry no body, so they are sent as
     * GET.
     */
    public static boolean useTestUrl = false;
    /**
     * When true, no network call is made and callbacks get the canned JSON synchronously on the
     * caller's thread.
     */
    public static boolean useTestData = false;
    /**
     * A single worker thread runs queued tasks one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(task -> createThread(task));

    public static String getCharsetName() {
        return charsetName;
    }

    public static HttpRequester getInstance() {
        return instance;
    }

    /**
     * Gives the worker a recognisable name and the lowest priority, so it yields CPU to the rest
     * of the app.
     */
    public static Thread createThread(Runnable task) {
        Thread t = new NamedThread(task, "GStat Http Requester");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    public void request(final String jsonBody, LoginCallback callback) {
        if (useTestData) {
            // A fixed two-entry JSON array, returned without touching the executor or the network.
            callback.onSuccess("[{\"id\":\"GSTAT-10\",\"title\":\"TEST2: Scheduled Maintenance for TEST #1\",\"type\":\"maintenance\",\"message\":\"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.clientportal.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\":\"2020-09-18T17:00:20.000-0400\"},{\"id\": \"GSTAT-10\",\"title\": \"TEST2: Scheduled Maintenance for TEST #1\",\"type\": \"maintenance\",\"message\": \"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.clientportal.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\": \"2020-09-18T17:00:20.000-0400\"}]");
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            // The body is dropped for the test URL; with a null body DownloadTask.run chooses GET.
            DownloadTask task = new DownloadTask(
                    //not use json body if request is sent to the test url
                    useTestUrl ?
                            "https://api.broker.example/v1/gstat/bulletins?p=test2&format=json" :
                            MiscUrlStorage.getGstatUrl(),
                    !useTestUrl ? jsonBody : null,
                    headers,
                    callback);
            // Returns at once; the callback fires later on the worker thread.
            executor.execute(task);
        }
    }

    /**
     * Performs one HTTP exchange and reports exactly one callback outcome for each HTTP status,
     * parse of the reply, or I/O or URL failure it handles.
     */
    public static class DownloadTask implements Runnable {
        public final LoginCallback callback;
        public final String url;
        public final String body;
        public final Map<String, String> headers;

        public DownloadTask(String url, String payload, Map<String, String> headers, LoginCallback callback) {
            this.url = url;
            this.body = payload;
            this.headers = headers;
            this.callback = callback;
        }

        /**
         * Logs, then forwards the same message to the callback's onFailure.
         */
        public final void onError(String message) {
            Logger2.err("GStat maintenance request failed, reason: " + message);
            callback.onFailure(message);
        }

        /**
         * Lines are joined with no separator, so line breaks in the reply are lost; an empty
         * stream yields "".
         */
        public final String readStream(InputStream in) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, getCharsetName()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        }

        @Override
        public void run() {
            // Declared outside the try so the finally block can close whichever stream was opened
            // before a failure.
            DataOutputStream out = null;
            InputStream in = null;

            // The connection is closed by try-with-resources. A non-empty body selects POST, and a
            // null or empty body selects GET.
            try (final HttpCnx con = HttpCnx.open(
                    url,
                    StringUtils.isNotEmpty(body) ? "POST" : "GET",
                    headers)) {

                if (StringUtils.isNotEmpty(body)) {
                    out = new DataOutputStream(con.getOutputStream());
                    out.write(body.getBytes(getCharsetName()));
                    out.flush();
                    // Closed here so the request is complete before the response code is read; the
                    // finally block closes it again only as a fallback.
                    out.close();
                }

                if (Logger2.isDebugEnabled()) {
                    // The body passes through buildLoginsString before it is logged, and only when
                    // debug logging is on.
                    Logger2.info("GStat request url: " + url + ", request body: " + BaseUIUtil.buildLoginsString(body));
                }

                //read response
                int response = con.getResponseCode();
                // 200 with text gives onSuccess, while 200 with an empty body gives onFailure. 204
                // gives onLoginComplete. For example, 500 gives onFailure with "Wrong HTTP
                // response code: 500".
                switch (response) {
                    case 200:
                        in = con.getInputStream();
                        String respBody = readStream(in);
                        if (respBody.length() > 0) {
                            if (Logger2.isDebugEnabled()) {
                                Logger2.log("GStat response: " + respBody, true);
                            }
                            callback.onSuccess(respBody);
                        } else {
                            onError("No content in HTTP response");
                        }
                        break;
                    // 204 means no bulletins; MaintenanceQuery treats onLoginComplete as a signal
                    // to clear its cached messages.
                    case 204: {
                        if (Logger2.isDebugEnabled()) {
                            Logger2.log("GStat response has not content.", true);
                        }
                        callback.onLoginComplete();
                        break;
                    }
                    default:
                        onError("Wrong HTTP response code: " + response);
                        break;
                }

            } catch (MalformedURLException ex) {
                onError(ex.getMessage());
                Logger2.err("HTTPRequester.DownloadTask.run URL error: " + ex.getMessage());
            } catch (IOException ex) {
                onError(ex.getMessage());
                Logger2.err("HTTPRequester.DownloadTask.run I/O error: " + ex.getMessage());
            } finally {
                // Any IOException raised while closing is only logged, so the callback result
                // already sent stands.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Logger2.err("HTTPRequester.DownloadTask.run can't close output stream: " + ex.getMessage());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        Logger2.err("HTTPRequester.DownloadTask.run can't close input stream: " + ex.getMessage());
                    }
                }
            }
        }
    }
}
