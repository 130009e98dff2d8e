/*
 * Links menu for private-label users. For the "private_label" links type it requests links and
 * phone numbers through ConnectionController and merges them, phones first; other types load
 * through the inherited path. Opening an entry dispatches by kind: bulletins use the default
 * handling, phones open the dialer, and other valid URLs open a view intent. When the host shows
 * no bulletins, bulletin-filter entries are removed before the list is passed on, and under the CN
 * build flag the first valid link is dropped.
 */
package atws.activity.navmenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import atws.app.R;
import atws.shared.activity.links.LinksHost;

import java.util.ArrayList;
import java.util.List;

import app.links.LinkItem;
import control.AllowedFeatures;
import control.ConnectionController;
import app.resources2.ResourceStrings;
import app.navigation.NavigationHub;
import privatelabel.PrivateLabelCallback;
import text.StringChecks;
import utils.ListUtils;
import utils.Logger2;
import utils.StringUtils;
import utils.UrlUtil;

/**
 * Links menu for private label users: phone numbers are dialed, links are opened.
 */
public class PrivateLabelNavMenu extends NavMenuLinksLogic {
    /**
     * Reusable buffer, cleared on each onLinksLoaded; the same instance is handed to the
     * superclass every time.
     */
    public final List filteredItems = new ArrayList();

    /** The menu icon of a private label entry: each one leads out of the app (dialer or browser). */
    public static Integer resolveIcon(String label) {
        return R.drawable.external_link;
    }

    public static boolean isValidLink(LinkItem plLink) {
        return UrlUtil.isValid(plLink.getResolvedUrl());
    }

    public final void dialNumber(String phoneNumber) {
        try {
            Uri number = Uri.fromParts("tel", phoneNumber, null);
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(callIntent);
        } catch (Exception activityException) {
            Logger2.error("Activity to make a call could not be created", activityException);
            // On failure the user sees the failure text followed by the number, e.g.
            // "<FAILED_TO_CALL text> 555 0100".
            String errMsg = ResourceStrings.getString(R.string.FAILED_TO_CALL) + " " + phoneNumber;
            Toast.makeText(NavigationHub.getPortfolioIntents().getContext(), errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void addLinks(List linkItems) {
        if (AllowedFeatures.isCnBuildFlag()) {
            // Only the first link with a valid URL is removed, and it is removed from the caller's
            // list itself; -1 means no match and nothing is removed.
            final int index = ListUtils.indexOfMatch(linkItems, item -> PrivateLabelNavMenu.isValidLink((LinkItem) item));
            if (index > -1) {
                linkItems.remove(index);
            }
        }
        super.addLinks(linkItems);
    }

    @Override
    public boolean needsLinks() {
        return true;
    }

    @Override
    public void openLink(Context context, LinkItem item) {
        // Blank URLs are ignored. Bulletin items use the default handling, phone items are dialed,
        // and other items with a valid URL are opened.
        if (item != null && !StringChecks.isBlank(item.getResolvedUrl())) {
            if (item.isBulletinsLink()) {
                super.openLink(context, item);
            } else if (item.isPhone()) {
                dialNumber(item.getResolvedUrl());
            } else if (isValidLink(item)) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getResolvedUrl()));
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(viewIntent);
            }
        }
    }

    @Override
    public void loadLinks() {
        if (StringChecks.isEqual(linksType, "private_label")) {
            PrivateLabelCallback callback = new PrivateLabelCallback() {
                public final void addCombinedLinks(List phoneNumbersAsLinkItems, List links) {
                    // Phone entries come first, then links; a null list counts as empty.
                    List combinedItems = new ArrayList();
                    if (phoneNumbersAsLinkItems != null) {
                        combinedItems.addAll(phoneNumbersAsLinkItems);
                    }
                    if (links != null) {
                        combinedItems.addAll(links);
                    }
                    addLinks(combinedItems);
                }

                @Override
                public void onError(String errorMessage) {
                    Logger2.warn("requestPrivateLabelInfo.failed: " + errorMessage);
                    // On error an empty list is still delivered on the UI thread, so the menu
                    // finishes loading with no entries.
                    runOnUi(() -> addLinks(new ArrayList()));
                }

                @Override
                public void onSuccess(List links, List phoneNumbersAsLinkItems) {
                    // A null or empty list is logged as "empty list" rather than its contents.
                    Logger2.info(StringUtils.join(
                          "requestPrivateLabelInfo.OK: ",
                          "links=", links != null && !links.isEmpty() ? links : "empty list",
                          "phones=", phoneNumbersAsLinkItems != null && !phoneNumbersAsLinkItems.isEmpty() ? phoneNumbersAsLinkItems : "empty list"));
                    runOnUi(() -> addCombinedLinks(phoneNumbersAsLinkItems, links));
                }
            };
            ConnectionController.getInstance().requestWatchlistSnapshot(callback);
        } else {
            super.loadLinks();
        }
    }

    @Override
    public void onLinksLoaded(List links) {
        LinksHost host = getHost();
        // Hosts that show bulletins get the list unfiltered.
        if (host != null && host.hasBulletins()) {
            super.onLinksLoaded(links);
            return;
        }
        filteredItems.clear();
        if (!links.isEmpty()) {
            filteredItems.addAll(links);
        }
        // Removes every BULLETIN_FILTER entry by equality. Example: [A, FILTER, B, FILTER] becomes
        // [A, B].
        if (filteredItems.indexOf(LinkItem.BULLETIN_FILTER) >= 0) {
            while(true) {
                int index = filteredItems.indexOf(LinkItem.BULLETIN_FILTER);
                if (index < 0) {
                    break;
                }
                filteredItems.remove(index);
            }
        }
        super.onLinksLoaded(filteredItems);
    }
}
