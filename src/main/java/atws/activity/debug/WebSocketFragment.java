/*
 * Debug screen for the web socket connection and the aggregated trade data service. Buttons
 * request today's or the last week's trades, drop the connection, set
 * WebSocketConnection.debugInvalidToken, and clear or copy an on-screen log. On each request two
 * TextViewLogger instances are attached, one to the service's logger and one to the socket's
 * logger. Every message they receive is appended to the log TextView as a timestamped, coloured
 * line on the UI thread. Sent request ids are kept in m_sentRequests and saved with the log text;
 * onDestroyGuarded removes each id's command from the service and detaches both loggers.
 */
package atws.activity.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import coreutils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;

import utils.LogManager;
import utils.OptionalValue;

import ws.WebSocketConnection;
import ws.services.AggTradeDataService;
import ws.services.AggTradeServiceRegistry;

public class WebSocketFragment extends BaseFragment<BaseSubscription> {
    private static final String LOG_BUNDLE_KEY = "Bundle.Key.Log";
    private static final String REQUEST_IDS_KEY = "Requests.Keys";
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the runnable that appendToLog
     * posts to the UI thread.
     */
    private final SimpleDateFormat m_TimeFormatter;
    private final AggTradeDataService.SnapshotListener m_listener;
    /**
     * Empty until onViewCreatedGuarded finds R.id.log; while it is empty, appends are dropped and
     * onSaveInstanceGuarded stores nothing.
     */
    private OptionalValue m_logTextViewOpt;
    /**
     * Ids of requests sent from this screen, including ones restored from saved state;
     * onDestroyGuarded removes the service command for each.
     */
    private final ArrayList<String> m_sentRequests;
    private final Logger m_textViewLoggerBlue;
    private final Logger m_textViewLoggerRed;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.EMPTY;
    }

    public WebSocketFragment() {
        this.m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
        this.m_logTextViewOpt = OptionalValue.empty();
        this.m_textViewLoggerRed = new TextViewLogger(-65536);
        this.m_textViewLoggerBlue = new TextViewLogger(-16776961);
        this.m_sentRequests = new ArrayList<>();
        // One listener serves both request buttons; it writes to the fragment's logger(), not
        // directly to the log view.
        this.m_listener = new AggTradeDataService.SnapshotListener() {
            @Override // ws.services.AggTradeDataService.SnapshotListener
            public void onError(String requestId, Date startDate, Date endDate, String errorMsg) {
                WebSocketFragment.this.logger().log(".requestTrades.onError message=" + errorMsg);
            }

            @Override // ws.services.AggTradeDataService.SnapshotListener
            public void onSnapshot(String requestId, Date startDate, Date endDate, List listOfTrades, boolean hasMore, boolean endOfSnapshot, String pnlBaseCurrency) {
                WebSocketFragment.this.logger().log(".requestTrades.onTrades listOfTrades(size=" + listOfTrades.size() + ")=" + listOfTrades + "; hasMore=" + hasMore + "; endOfSnapshot=" + endOfSnapshot + "; pnlBaseCurrency" + pnlBaseCurrency);
            }
        };
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.websocket_test, container, false);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The log text and the request ids are saved together and only once the view exists, so
        // restoring after an earlier save finds neither key.
        this.m_logTextViewOpt.ifPresent((Consumer<TextView>) logTxVw -> {
            outState.putString(LOG_BUNDLE_KEY, logTxVw.getText().toString());
            outState.putStringArrayList(REQUEST_IDS_KEY, this.m_sentRequests);
        });
    }

    @Override
    public void onDestroyGuarded() {
        // Looked up by the same key the request buttons use, so the ids are removed from the
        // service that issued them.
        AggTradeDataService aggTradeDataService = (AggTradeDataService) AggTradeServiceRegistry.getOrCreateService("agg-trade-data");
        this.m_sentRequests.forEach(aggTradeDataService::removeCommand);
        // Both loggers are detached so that the service and the socket stop appending to this
        // fragment after it is destroyed.
        aggTradeDataService.getLogger().removeLogger(this.m_textViewLoggerBlue);
        ConnectionController.getInstance().getOrCreateWebSocket().getLogger().removeLogger(this.m_textViewLoggerRed);
        super.onDestroyGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // requireViewById throws if the layout has no R.id.log, rather than leaving the optional
        // empty.
        m_logTextViewOpt = OptionalValue.of((TextView) v.requireViewById(R.id.log));

        if (savedInstanceState != null) {
            this.m_logTextViewOpt.ifPresent((Consumer<TextView>) logTxVw -> {
                // A missing key yields null here, which leaves the view with no text.
                String log = savedInstanceState.getString(LOG_BUNDLE_KEY);
                logTxVw.setText(log);
            });

            ArrayList<String> requestsIds = savedInstanceState.getStringArrayList(REQUEST_IDS_KEY);
            if (requestsIds != null) {
                m_sentRequests.addAll(requestsIds);
            }
        }

        // Both dates are fixed when the view is created and are captured by the click listeners;
        // for example, a view created at 10:00 gives a weekBefore of 10:00 seven days earlier,
        // however late the button is pressed.
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date weekBefore = calendar.getTime();

        BaseUIUtil.applyToView(v, R.id.clearLog, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener((View b) -> {
                this.m_logTextViewOpt.ifPresent((Consumer<TextView>) txText -> {
                    txText.setText("");
                });
                });
        });

        BaseUIUtil.applyToView(v, R.id.copyLog, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener(b -> {
                this.m_logTextViewOpt.ifPresent((Consumer<TextView>) txText -> {
                    BaseUIUtil.copyToClipboard(txText.getContext(), txText.getText().toString(), "Log");
                    Toast.makeText(txText.getContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
                });
                });
        });

        BaseUIUtil.applyToView(v, R.id.dropConnection, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener((View b) -> {
                // Logged before the drop, so this marker precedes any socket log lines that follow
                // it.
                appendToLogWithLineSeparator("Dropping connection");
                ConnectionController.getInstance().getOrCreateWebSocket().dropConnection();
                });
        });

        BaseUIUtil.applyToView(v, R.id.brokeSSO, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener((View b) -> {
                // A static flag on WebSocketConnection, so it affects the shared connection class
                // rather than this screen only.
                WebSocketConnection.debugInvalidToken = true;
                appendToLogWithLineSeparator("SSO will be broken on a next connection.");
                });
        });

        BaseUIUtil.applyToView(v, R.id.requestTodayTrades, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener((View b) -> {
                AggTradeDataService aggTradeDataService = (AggTradeDataService) AggTradeServiceRegistry.getOrCreateService("agg-trade-data");
                // Loggers are attached at request time, so nothing is mirrored into the view until
                // the first request is sent.
                aggTradeDataService.getLogger().addLogger(this.m_textViewLoggerBlue);
                ConnectionController.getInstance().getOrCreateWebSocket().getLogger().addLogger(this.m_textViewLoggerRed);
                String requestId = aggTradeDataService.requestRecentTrades(today, today, AggTradeDataService.AggTradeDataFields.allFields(), this.m_listener);
                // A null id is not recorded and a repeated id is recorded once, so removeCommand
                // runs once per id on destroy.
                if ((requestId != null) && !m_sentRequests.contains(requestId)) {
                    this.m_sentRequests.add(requestId);
                }
            });
        });

        BaseUIUtil.applyToView(v, R.id.requestWeekTrades, (Consumer<View>) (View bt) -> {
            bt.setOnClickListener((View b) -> {
                AggTradeDataService aggTradeDataService = (AggTradeDataService) AggTradeServiceRegistry.getOrCreateService("agg-trade-data");
                aggTradeDataService.getLogger().addLogger(this.m_textViewLoggerBlue);
                ConnectionController.getInstance().getOrCreateWebSocket().getLogger().addLogger(this.m_textViewLoggerRed);
                String requestId = aggTradeDataService.requestRecentTrades(today, weekBefore, AggTradeDataService.AggTradeDataFields.allFields(), this.m_listener);
                if ((requestId != null) && !m_sentRequests.contains(requestId)) {
                    this.m_sentRequests.add(requestId);
                }
            });
        });
    }

    private void appendToLog(String str, boolean breakLine, int color) {
        // Posted to the UI thread so that loggers calling from any thread can append; the view's
        // text is read when the runnable runs, so it includes earlier appends.
        BaseUIUtil.runOnUiThread(() -> {
            m_logTextViewOpt.ifPresent((Consumer<TextView>) logTxViw -> {
                SpannableStringBuilder spannable = new SpannableStringBuilder(logTxViw.getText());

                // Each entry starts on a new line, with an extra blank line when breakLine is set;
                // for example, "Dropping connection" at 12:00:01.250 appends a blank line and then
                // "12:00:01.250 Dropping connection".
                SpannableString appendedText = new SpannableString("\n" + (breakLine ? "\n" : "") +
                        m_TimeFormatter.format(System.currentTimeMillis()) + " " + str);
                // The span covers the whole new chunk; the builder is made from the current text,
                // so earlier coloured entries keep their spans.
                appendedText.setSpan(new ForegroundColorSpan(color), 0, appendedText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.append(appendedText);
                logTxViw.setText(spannable);
            });
        });
    }

    private void appendToLog(String str, int color) {
        appendToLog(str, false, color);
    }

    /**
     * Used for actions taken on this screen: black text after a blank line.
     */
    public void appendToLogWithLineSeparator(String str) {
        appendToLog(str, true, Color.BLACK);
    }

    /**
     * Logger adapter that funnels every level into log(), which appends the message in this
     * logger's color; err(Exception) keeps only the exception message, and both flag methods
     * return true.
     */
    public class TextViewLogger implements Logger {
        public final int color;

        public TextViewLogger(int color) {
            this.color = color;
        }

        @Override // coreutils.Logger
        public void debug(String debugMessage) {
            log(debugMessage);
        }

        @Override // coreutils.Logger
        public void err(Exception e) {
            // A null message is appended as the text "null" through the string concatenation in
            // appendToLog.
            err(e.getMessage());
        }

        @Override // coreutils.Logger
        public void err(String errMsg) {
            log(errMsg);
        }

        @Override // coreutils.Logger
        public void err(String errMsg, Throwable e) {
            err(errMsg);
        }

        @Override // coreutils.Logger
        public boolean extLogEnabled() {
            return true;
        }

        @Override // coreutils.Logger
        public String getErrorDetails(Throwable e) {
            return LogManager.formatThrowable(e);
        }

        @Override // coreutils.Logger
        public void log(String strToLog) {
            WebSocketFragment.appendFromLogger(WebSocketFragment.this, strToLog, color);
        }

        @Override // coreutils.Logger
        public void log(String msg, boolean flag) {
            log(msg);
        }

        @Override // coreutils.Logger
        public boolean logAll() {
            return true;
        }

        @Override // coreutils.Logger
        public void warning(String warnMsg) {
            log(warnMsg);
        }
    }

    @Override
    public String toString() {
        return "Web Socket";
    }

    /**
     * Static bridge that lets the inner logger reach the private appendToLog overload that adds no
     * blank line.
     */
    public static void appendFromLogger(WebSocketFragment webSocketFragment, String str, int color) {
        webSocketFragment.appendToLog(str, color);
    }
}
