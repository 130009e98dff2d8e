/*
 * Loads a list of link items for a page and reports its loading state. init stores the host,
 * restores linksType from saved state, may seed one link from the session key, and then loadLinks
 * requests links of linksType. Callback results are posted to the UI thread and appended through
 * addLinks, and errors mark the state FAILED. updateState clears the shown list and shows a
 * message for FAILED and NO_DATA. openLink sends bulletins to the FYI hub, the getting-started FAQ
 * key to the FAQ screen, and anything else to startLoginWithName.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import accessright.UarDataManager;

import app.links.LinkItem;
import app.links.LinksCallback;

import app.navigation.NavigationHub;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import control.ConnectionController;

import resources.StringIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.LinksDescriptor;

import utils.Logger2;
import utils.TextUtil;

public abstract class BaseLinksLogic {
    public PageConfigListener host;
    /**
     * Collects every delivered batch, and subclasses receive the whole accumulated list in
     * onLinksLoaded.
     */
    public final List items = new ArrayList<>();
    public String linksType;

    public enum STATE {
        OK,
        LOADING,
        FAILED,
        NO_DATA
    }

    public void addLinks(List linkItems) {
        // An empty batch adds nothing and skips onLinksLoaded. The state then becomes NO_DATA only
        // if nothing was added earlier.
        if (!linkItems.isEmpty()) {
            items.addAll(linkItems);
            onLinksLoaded(items);
        }
        updateState(items.isEmpty() ? STATE.NO_DATA : STATE.OK);
    }

    public abstract void onLinksLoaded(List<LinkItem> linkItems);

    public abstract void showMessage(int autoStateMessage);

    public abstract boolean needsLinks();

    public final boolean tryOpenLink(LinkItem linkItem) {
        Activity activity = getActivity();
        // Handles only bulletin links, and only while an activity is available. The value -1 is
        // passed to open as it stands.
        if (activity == null || !linkItem.isBulletinsLink()) {
            return false;
        }
        NavigationHub.getFyiHub().open(activity, -1);
        return true;
    }

    public Activity getActivity() {
        return host != null ? host.getActivity() : null;
    }

    public LinksCallback createLinksCallback() {
        return new LinksCallback() {
            @Override
            public void onError(String message) {
                onRequestFailed(message);
            }

            public final void deliverItems(List items) {
                addLinks(items == null ? new ArrayList() : items);
            }

            @Override
            public void deliver(Map linksData) {
                // Only the entry keyed by linksType is used. A missing key gives null, which
                // deliverItems turns into an empty list and therefore NO_DATA.
                final List items = (List) linksData.get(linksType);
                String requestLinksStatus = Logger2.isEmpty(items) ? null : items.toString();
                Logger2.log(TextUtil.concat("requestLinks.OK: ", StringUtils.isNotNull(requestLinksStatus) ? BaseUIUtil.buildLoginsString(requestLinksStatus) : requestLinksStatus));
                // If the host is gone, runOnUi does nothing and the items are dropped.
                runOnUi(() -> deliverItems(items)
                );
            }
        };
    }

    public void init(PageConfigListener aHost, Bundle savedInstanceState) {
        this.host = aHost;

        if (savedInstanceState != null) {
            linksType = savedInstanceState.getString("atws.activity.links.linksType");
        }

        if (!isSkipLoading()) {
            String sessionKey = BaseClient.instance().getSessionKey();
            // the session key may carry one link as "text|url"; it is shown before the loaded links
            if (needsLinks() && StringUtils.isNotNull(sessionKey)) {
                List<LinkItem> allItems = new ArrayList<>();
                List<String> fields = TextUtil.split(sessionKey, "|");
                // Without a "|" there is a single field and nothing is seeded. addLinks still
                // runs, setting OK or NO_DATA before loading starts.
                if (fields.size() > 1) {
                    allItems.add(new LinkItem("", fields.get(0), fields.get(1), null));
                }
                addLinks(allItems);
            }
            // Runs whatever needsLinks returns; only isSkipLoading prevents it.
            loadLinks();
        }
    }

    public boolean isSkipLoading() {
        return false;
    }

    public void logRequestFailure(String message) {
        Logger2.err("requestLinks.failed: " + message);
    }

    public void setHost(PageConfigListener host) {
        this.host = host;
    }

    public final void markFailed() {
        updateState(STATE.FAILED);
    }

    public void onRequestFailed(String message) {
        logRequestFailure(message);
        runOnUi(this::markFailed);
    }

    public void openLink(Context context, LinkItem item) {
        // Items without a resolved URL are ignored, including bulletin links.
        if (item == null || StringUtils.isNull(item.getResolvedUrl())) {
            return;
        }

        if (tryOpenLink(item)) {
            return;
        }

        LinksDescriptor linksDescriptor = LinksDescriptor.getByLinkKey(item.getLabel());
        if (linksDescriptor == LinksDescriptor.GETTING_STARTED_FAQ) {
            FaqUtils.startFaqActivity(context, "get_started_with_android", item.getText(), true);
        } else {
            BaseClient.getInstance().startLoginWithName(item.getResolvedUrl(), true, item.getText());
        }
    }

    public LinksHost getHost() {
        return host instanceof LinksHost ? (LinksHost) host : null;
    }

    public void loadLinks() {
        // LOADING selects no message in updateState, so this call has an effect only through an
        // override of updateState.
        updateState(STATE.LOADING);
        String type = linksType;
        UarDataManager.instance.requestLinks(type, createLinksCallback());
    }

    public void runOnUi(Runnable r) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public void updateState(STATE newStar) {
        // FAILED and NO_DATA choose a message id, while other states leave the MAX_VALUE sentinel
        // for the isIntNull check.
        int autoStateMessage = Integer.MAX_VALUE;
        if (newStar == STATE.FAILED) {
            autoStateMessage = resources.StringIds.links_request_failed;
        }
        if (newStar == STATE.NO_DATA) autoStateMessage = resources.StringIds.no_links;

        if (!StringUtils.isIntNull(autoStateMessage)) {
            // The displayed links are cleared before the state message is shown.
            onLinksLoaded(new ArrayList());
            showMessage(autoStateMessage);
        }
    }

    public void startActivitySafely(Intent i) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(i);
        }
    }

    /**
     * After a detach, getActivity returns null, so later runOnUi posts and startActivitySafely
     * calls do nothing.
     */
    public void detachHost() {
        host = null;
    }
}
