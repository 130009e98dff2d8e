/*
 * Keeps one shared list of decision makers and a selected entry, filled from the reply to a "dm"
 * request sent through ConnectionController. whenReady sends that request once and queues
 * callbacks until DecisionMakersCallback has filled or cleared the list. markReady then runs the
 * queued callbacks and drops them. reset clears the flags and the list, so the next whenReady asks
 * again.
 */
package orders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import control.ConnectionController;
import subscription.BaseSubscriber;
import messages.BaseRequest;
import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixMessage;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.Logger2;

public class DecisionMakers {

    public final static DecisionMakers INSTANCE = new DecisionMakers();

    /**
     * Sentinel with empty code and name, returned when nothing matches; isNullOrDefault tests for
     * it by identity.
     */
    public final static DecisionMaker NONE = new DecisionMaker("", "");

    public final DecisionMakersCallback subscriber = new DecisionMakersCallback();
    public final AtomicBoolean requested = new AtomicBoolean(false);
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public List<DecisionMaker> makers;
    public DecisionMaker selected;
    public List<Runnable> pendingCallbacks;

    public DecisionMakers() {
        this.makers = new ArrayList<>();
        this.pendingCallbacks = new CopyOnWriteArrayList<>();
    }

    public List<DecisionMaker> getDecisionMakers() {
        return makers;
    }

    /**
     * New list with the same entries; the DecisionMaker objects themselves are shared, not copied.
     */
    public List<DecisionMaker> copyDecisionMakers() {
        List<DecisionMaker> decisionMakers = new ArrayList<>();
        decisionMakers.addAll(makers);
        return decisionMakers;
    }

    public DecisionMaker getSelected() {
        return selected;
    }

    public void select(String codeOrName) {
        // Unmatched or empty input selects NONE, not null.
        this.selected = findDecisionMaker(codeOrName);
    }

    /**
     * The first entry in list order whose code or name matches wins. For example, with (X1, Desk
     * One) and (X2, X1), "X1" returns the first entry, matched by code. Null or empty input
     * returns NONE.
     */
    public DecisionMaker findDecisionMaker(String codeOrName) {
        if (StringUtils.isNotEmpty(codeOrName)) {
            for (DecisionMaker decisionMaker : makers) {
                if (StringUtils.isSame(decisionMaker.getCode(), codeOrName) || StringUtils.isSame(decisionMaker.getName(), codeOrName)) {
                    return decisionMaker;
                }
            }
        }
        return NONE;
    }

    public void whenReady(Runnable callback) {
        // Only the first caller after construction or reset sends the request.
        if (requested.compareAndSet(false, true)) {
            ConnectionController.getInstance().sendMessage(DecisionMakersRequest.create(), subscriber);
        }
        // markReady sets ready under the same lock, so each callback is either queued before the
        // queue runs or run here directly.
        synchronized (ready) {
            if (!ready.get()) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
                return;
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    public boolean isRequested() {
        return requested.get();
    }

    /**
     * selected goes back to null rather than NONE.
     */
    public void reset() {
        requested.set(false);
        ready.set(false);
        makers.clear();
        selected = null;
    }

    public static class DecisionMakersRequest extends BaseRequest {

        public static String TYPE = "dm";

        public DecisionMakersRequest() {
            super(TYPE);
        }

        public static DecisionMakersRequest create() {
            DecisionMakersRequest request = new DecisionMakersRequest();
            request.initialize();
            return request;
        }
    }

    public class DecisionMakersCallback extends BaseSubscriber {

        @Override
        public void onError(String error) {
            // An error still marks ready, so waiters run and find an empty list and a null
            // selection.
            makers.clear();
            selected = null;
            markReady();

            Logger2.log("Decision Makers error response received, error: " + error);
        }

        @Override
        public void onMessage(FixMessage message) {
            makers.clear();
            selected = null;

            // A missing DATA field skips parsing but still marks ready.
            FieldData data = FieldDataFactory.parse(message.getBody());
            String dataText = FieldTags.DATA.read(data, 0);
            if (dataText != null) {
                try {
                    JSONObject json = new JSONObject(dataText);
                    // optString gives an empty string for an absent key, and an entry needs a
                    // non-empty code to be chosen, so in that case no entry is selected.
                    String defaultCode = json.optString("default_decision_maker");
                    JSONArray decisionMakers = json.optJSONArray("decision_makers");
                    if (decisionMakers != null) {
                        for (int i = 0; i < decisionMakers.length(); i++) {
                            // Each entry needs string code and name values; a missing one throws
                            // JSONException, which ends the loop but keeps the entries already
                            // added.
                            DecisionMaker decisionMaker = new DecisionMaker(decisionMakers.getJSONObject(i));
                            makers.add(decisionMaker);
                            if (StringUtils.isNotEmpty(decisionMaker.getCode())) {
                                if (StringUtils.isSame(decisionMaker.getCode(), defaultCode)) {
                                    // Later matches overwrite earlier ones, so the last matching
                                    // code wins.
                                    selected = decisionMaker;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger2.error(e.getMessage(), e);
                } finally {
                    // Placed in finally, so waiters are also released after a parse error.
                    markReady();
                }
            } else {
                markReady();
            }
        }

        /**
         * Queued callbacks run on the thread that delivers the reply, and then the queue is
         * emptied.
         */
        private void markReady() {
            synchronized (ready) {
                ready.set(true);
            }
            for (Runnable callback : pendingCallbacks) {
                callback.run();
            }
            pendingCallbacks.clear();
        }
    }

    public static class DecisionMaker {

        public String code;
        public String name;


        public DecisionMaker(JSONObject json) throws JSONException {
            this(json.getString("code"), json.getString("name"));
        }

        public DecisionMaker(String code, String name) {
            // equals and hashCode call methods on both fields directly, so they rely on these
            // fields being non-null.
            this.code = StringUtils.notNull(code);
            this.name = StringUtils.notNull(name);
        }

        public static boolean isNullOrDefault(DecisionMaker decisionMaker) {
            return decisionMaker == null || decisionMaker == DecisionMakers.NONE;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DecisionMaker that = (DecisionMaker) o;
            return code.equals(that.code) && name.equals(that.name);
        }

        @Override
        public int hashCode() {
            return code.hashCode() * 31 + name.hashCode();
        }
    }

}
