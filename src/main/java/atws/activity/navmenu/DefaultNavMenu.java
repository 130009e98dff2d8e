/*
 * Builds the ordered row list of the standard navigation drawer from a key-to-descriptor map
 * supplied by NavMenuConfigProvider, wrapping each entry found in a menu row and silently skipping
 * absent keys, so the call order below is the display order. Server-events state decides whether a
 * top action strip and the account-management section appear and where the bot entry goes. The
 * transfers, two-factor and debit-card rows are kept in fields so the refresh overrides can later
 * scroll to and expand them. The discover item is reused across rebuilds and disposed when a build
 * drops it or listeners are unregistered.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import accessright.UarDataManager;
import app.links.LinkItem;
import app.bridge.ConnectionClient;
import navmenu.containers.ContainerExpandableMenuItem;
import navmenu.containers.ContainerMenuRepository;
import control.AllowedFeatures;
import control.ConnectionController;
import cqe.CqeManager;
import links.LinkType;

import utils.FeaturesHelper;

public class DefaultNavMenu extends NavMenuDrawerBase {
    /**
     * Set by the last build that showed transfers; a later build that omits the section does not
     * clear it.
     */
    public NavMenuItem transfersItem;
    public TwoFactorExpandableItem twoFactorItem;
    public DebitCardsMenuItem debitCardsItem;
    /**
     * Kept across rebuilds so each build adds the same instance; only disposeDiscoverItem disposes
     * it and resets it to null.
     */
    public ContainerExpandableMenuItem discoverItem;

    public DefaultNavMenu(View contentView, BaseActivity activity) {
        super(contentView, activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.drawer_layout;
    }

    @Override
    public void unregisterListeners() {
        // Releases the discover item along with the other listeners; the next build that shows it
        // creates a fresh one.
        disposeDiscoverItem();
        super.unregisterListeners();
    }

    @Override
    public List buildMenuItems(Activity activity, boolean updateMarketData) {
        // Keys missing from this map stand for entries that are not offered, and every add helper
        // below skips them.
        Map itemsMap = NavMenuConfigProvider.INSTANCE.buildItemsMap(activity, updateMarketData);
        List items = new ArrayList<>();
        // HEADER always opens the list and FOOTER always closes it.
        items.add(new ExpandableMenuItemBase(NavMenuItem.Type.HEADER, null));
        // With server events off, these four keys share one top-actions row; with them on, IB_BOT
        // becomes a plain row after positions instead, and the account-management section further
        // down is left out.
        if (!ConnectionController.getInstance().getServerEventsInstance().isEnabled()) {
            addTopActions(itemsMap, items, new String[]{"NOTIFICATIONS", "ALERTS", "IB_BOT", "GENERAL_FEEDBACK"});
        }
        addBasicItem(itemsMap, items, "HOMEPAGE");
        addBasicItem(itemsMap, items, "POTFOLIO_POSITIONS");
        if (ConnectionController.getInstance().getServerEventsInstance().isEnabled()) {
            addBasicItem(itemsMap, items, "IB_BOT");
        }
        addBasicItem(itemsMap, items, "ACCOUNT");
        addBasicItem(itemsMap, items, "QUOTES");
        addBasicItem(itemsMap, items, "ORDER_TICKET");
        addBasicItem(itemsMap, items, "ORDERS_TRADES");
        addBasicItem(itemsMap, items, "OPTION_EXERCISE");
        addBasicItem(itemsMap, items, "EVENT_TRADER");
        addBasicItem(itemsMap, items, "FIN_LENS");
        addBasicItem(itemsMap, items, "IMPACT_LENS");
        // SCANNERS takes precedence: NEW_SCANNER is added only when SCANNERS is absent, so at most
        // one of the two appears.
        if (!addBasicItem(itemsMap, items, "SCANNERS")) {
            addBasicItem(itemsMap, items, "NEW_SCANNER");
        }
        addBasicItem(itemsMap, items, "MTA");
        addBasicItem(itemsMap, items, "MANAGE_MY_ACCOUNT");
        addBasicItem(itemsMap, items, "VIDEO");
        // Same fallback pattern: PORTFOLIO_NEWS is shown only if NEWS_VIDEO is absent.
        if(!addBasicItem(itemsMap, items, "NEWS_VIDEO")) {
            addBasicItem(itemsMap, items, "PORTFOLIO_NEWS");
        }
        addBasicItem(itemsMap, items, "SEARCHABLE_NEWS");
        addBasicItem(itemsMap, items, "TRADE_WORLDWIDE");
        addBasicItem(itemsMap, items, "CALENDAR");
        addBasicItem(itemsMap, items, "CONFIG");
        if (CqeManager.getInstance().getState().isEnabled() ) {
            addPendingTasksItem(itemsMap, items, "PENDING_PORTAL_TASKS");
        }
        addBasicItem(itemsMap, items, "DEBUG");
        // SPACING separates the plain rows above from the expandable sections below.
        items.add(new ExpandableMenuItemBase(NavMenuItem.Type.SPACING, null));
        addExpandableSection(items, R.string.TRADE_NOUN, NavMenuItem.Type.EXPANDED_TRADE);
        addDiscoverSection(items);
        if (shouldShowTransfers()) {
            // Stored so refreshTransfersItem can scroll to this section.
            transfersItem = addExpandableSection(items, R.string.NAVMENU_TRANSFER_PAY, NavMenuItem.Type.EXPANDED_TRANSFERS);
        }
        if (!ConnectionController.getInstance().getServerEventsInstance().isEnabled()) {
            addExpandableSection(items, R.string.ACCOUNT_MANAGEMENT, NavMenuItem.Type.EXPANDED_ACCOUNT);
        }
        // The research section appears only in non-debug builds where the subscription manager is
        // enabled.
        if (!ConnectionController.isDebugBuild() && ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
            addExpandableSection(items, R.string.NAVMENU_RESEARCH_EDUCATION, NavMenuItem.Type.EXPANDED_RESEARCH);
        }
        // The casts assume the map holds these exact types under these keys; any other type would
        // throw ClassCastException.
        MenuItemTwoFactorHolder twoFactor = (MenuItemTwoFactorHolder) itemsMap.get("LORVAVIA_TWO_FACTOR");
        if (twoFactor != null) {
            twoFactorItem = new TwoFactorExpandableItem(twoFactor, activity);
            items.add(twoFactorItem);
        }
        CardListNavMenuItem cards = (CardListNavMenuItem) itemsMap.get("LORVAVIA_DEBIT_CARDS");
        if (cards != null) {
            debitCardsItem = new DebitCardsMenuItem(cards);
            items.add(debitCardsItem);
        }
        addExpandableSection(items, R.string.HELP, NavMenuItem.Type.EXPANDED_HELP);
        // Ads come after feedback and before the footer when the ads link arrives during the
        // build; otherwise a later refresh adds the ads row.
        addFeedbackSection(itemsMap, items);
        addAdsSection(items);
        items.add(new ExpandableMenuItemBase(NavMenuItem.Type.FOOTER, null));
        return items;
    }

    /**
     * Transfers are hidden whenever the transfers link list exists and is empty or its first link
     * has a key; a null list falls through. Otherwise they show only outside CN-flag builds and
     * when connected or the feature flag is on. Example: null list, no CN flag, disconnected, flag
     * on → true.
     */
    public final boolean shouldShowTransfers(){
        List<LinkItem> liveActivitiesLinkOrNull = UarDataManager.instance.getLinks(LinkType.TRANSFERS.linkType());
        if (liveActivitiesLinkOrNull != null && (liveActivitiesLinkOrNull.isEmpty() || liveActivitiesLinkOrNull.get(0).hasKey())) {
            return false;
        }
        return !AllowedFeatures.isCnBuildFlag() && (ConnectionClient.getInstance2().isConnected() || NavMenuConfigProvider.INSTANCE.isFeatureOn());
    }

    public final void addDiscoverSection(List items) {
        if (FeaturesHelper.getInstance().isEnabled()){
            List containers = ContainerMenuRepository.INSTANCE.getCurrentContainers();
            // A null container list (not yet known) still shows the item; only a known empty list
            // hides it.
            boolean showNewItems = containers == null || !containers.isEmpty();
            if (showNewItems){
                if (discoverItem ==null){
                    discoverItem = new ContainerExpandableMenuItem(activity,this,R.string.NAVMENU_DISCOVER);
                }
                items.add(discoverItem);
                return;
            }
        }
        // Reached when the feature is off or no containers exist, so a previously built item is
        // released rather than left live.
        disposeDiscoverItem();
    }

    public final void disposeDiscoverItem() {
        // Reads the field once into a local so the null check and the dispose act on the same
        // instance.
        ContainerExpandableMenuItem item = discoverItem;
        if (item != null){
            item.dispose();
            discoverItem = null;
        }
    }

    /**
     * scrollToItem ignores null, so calling this before the two-factor row exists has no effect.
     */
    @Override
    public void refreshTwoFactorItem() {
        scrollToItem(twoFactorItem);
    }

    @Override
    public void refreshTransfersItem() {
        scrollToItem(transfersItem);
    }

    @Override
    public void refreshDebitCardItem() {
        scrollToItem(debitCardsItem);
    }
}
