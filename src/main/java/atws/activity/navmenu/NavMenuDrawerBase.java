/*
 * Hosts the activity's content view inside an inflated DrawerLayout and fills the drawer's
 * RecyclerView with rows produced by the subclass's buildMenuItems, which loadMenuItems wraps with
 * a loading flag. Clicks reach navigateTo, onMenuItemClicked and handleTwoFactorAction through
 * NavMenuAdapter listeners; the paths that leave the screen disable drawer state saving and close
 * the drawer before starting an activity, showing a message or starting SSO. refresh rebuilds the
 * whole list, posting the rebuild when RecyclerView is mid-layout. The add helpers let subclasses
 * turn map entries into rows, skipping keys that are absent.
 */
package atws.activity.navmenu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.impact.account.AccountMetricsBottomSheetDialogFragment;
import atws.impact.account.details.AccountDetailsActivity;
import atws.shared.ui.SelectionAdapter;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import actions.DebitCardInfo;
import app.links.LinksCallback;
import control.ConnectionController;
import control.LinksCache;
import app.lorvavia.support.LorvaViaContext;
import impact.ImpactNavItem;
import kotlin.Unit;
import app.resources2.ResourceStrings;
import navigation2.AssoAuthenticator;
import utils.Logger2;
import melneno.RestWebAppType;

/**
 * Base class responsible for initialization of the navigation drawer
 */
public abstract class NavMenuDrawerBase extends NavigationMenuHandler {

    /**
     * Inflated once per instance in the constructor; the content frame and the menu list both live
     * inside it.
     */
    public final DrawerLayout drawerLayout;
    public RecyclerView recyclerView;
    public NavMenuAdapter adapter;
    /**
     * True only while buildMenuItems runs; the ads callback uses it to choose between appending to
     * the list being built and requesting a refresh.
     */
    public boolean loading;

    public NavMenuDrawerBase(View contentView, BaseActivity activity) {
        this(contentView, activity, null);
    }

    public NavMenuDrawerBase(View contentView, BaseActivity activity, ViewGroup.LayoutParams layoutParams) {
        super(activity, true);
        // getLayoutId and, through attachContent, buildMenuItems run here inside the superclass
        // constructor, before the subclass's field initializers and constructor body; a subclass
        // field initializer would overwrite anything the build stored.
        drawerLayout = (DrawerLayout) activity.getLayoutInflater().inflate(getLayoutId(), null);
        attachContent(contentView, activity, layoutParams);
    }

    /**
     * The content goes into content_frame with the given params, or with default params when they
     * are null; the menu is then built immediately.
     */
    public final void attachContent(View contentView, BaseActivity activity, ViewGroup.LayoutParams layoutParams) {
        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);
        if (layoutParams != null) {
            frameLayout.addView(contentView, layoutParams);
        } else {
            frameLayout.addView(contentView);
        }
        setupMenu(activity);
    }

    @Override
    public void showMessage(final String message) {
        // Turning off state saving keeps the drawer's open state from being saved with the
        // activity, so it is not restored as open when the user comes back.
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.showMessage(message);
    }

    @Override
    public void startActivityOrNavigate(final Class clazz, final Intent intent) {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.startActivityOrNavigate(clazz, intent);
    }

    @Override
    public void navigateTo(NavMenuItemDescriptor data) {
        // Only descriptors that carry at least one target or payload navigate; for any other
        // descriptor the click is ignored and the drawer stays open.
        if (data.getLoginSettings() != null ||
                data.getTargetClass() != null ||
                data.getIntent() != null ||
                data.getLinks() != null ||
                data.getAction() != null ||
                data.getSubtitle() != null ||
                data.getAction() != null) {
            drawerLayout.setSaveEnabled(false);
            closeDrawerIfOpen();
            super.navigateTo(data);
        }
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerLayout.addDrawerListener(listener);
    }

    public void rebindRows() {
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        // Rebinds every row; the drawer listener calls this once per opening.
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty hook, called last in setupMenu once the adapter is attached.
     */
    public void onRecyclerReady(Context context, RecyclerView recyclerView) {
    }

    /** Hooks of a drawer with views of its own above, below or beside the list; run once the list is set up. */
    public void initHeaderView() {
    }

    public void initFooterView() {
    }

    public void initExtraViews() {
    }

    public void closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public ExpandableMenuItemBase createExpandableItem(int titleResourceId) {
        // The title string is resolved once, when the item is created.
        return createItem(NavMenuItem.Type.EXPANDABLE, ResourceStrings.getString(titleResourceId));
    }

    public final ExpandableMenuItemBase createExpandedItem() {
        return createItemOfType(NavMenuItem.Type.EXPANDED);
    }

    public final ExpandableMenuItemBase createItemOfType(NavMenuItem.Type type) {
        return createItem(type, null);
    }

    public final ExpandableMenuItemBase createItem(NavMenuItem.Type type, String title) {
        NavMenuItemDescriptor data = new NavMenuItemDescriptor(title, null, null, null, null, null, null, "NULL", null, null);
        return new ExpandableMenuItemBase(type, data);
    }

    /**
     * buildMenuItems is abstract, so every rebuild goes through here to keep the loading flag in
     * step with the build.
     */
    public List loadMenuItems(Activity activity, boolean updateMarketData) {
        loading = true;
        List result = buildMenuItems(activity, updateMarketData);
        loading = false;
        return result;
    }

    public void scrollToItem(final NavMenuItem item) {
        if (item != null) {
            // An index of -1 means the item is not in the current list, and then nothing scrolls.
            final int targetIndex = adapter.indexOfItem(item);
            if (targetIndex != -1) {
                recyclerView.smoothScrollToPosition(targetIndex);
                // Expanding first makes the item's children adapter positions, so the position
                // computed next exists.
                if (!adapter.isExpanded(targetIndex)) {
                    adapter.expandItem(targetIndex);
                }
                // Points at the item's last child. Example: a section at index 12 with one child
                // gives position 13, the child row that flashes.
                final int nextAdapterPosition = targetIndex + item.getChildCount();
                // The flash waits until the scroll has laid out the target row; the listener
                // removes itself after the first callback that finds the row's view holder.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(nextAdapterPosition);
                        if (viewHolder != null) {
                            flashBackground(viewHolder.itemView);
                            recyclerView.removeOnScrollListener(this);
                        }
                    }
                });
                recyclerView.smoothScrollToPosition(nextAdapterPosition);
            }
        }
    }

    public final void flashBackground(View view) {
        //Trigger view background color to [ColorAccent]@20% for a single 'flash' animation
        int backgroundColor = BaseUIUtil.getColorFromView(view, R.attr.colorAccent);
        // Alpha 51 of 255 is the 20% tint; only the accent's RGB components are kept.
        int colorFrom = Color.argb(51, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
        ObjectAnimator objectAnimator = ObjectAnimator.ofArgb(view, "BackgroundColor", colorFrom);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(view.getResources().getInteger(android.R.integer.config_longAnimTime));
        // One repeat in REVERSE mode plays the animation forward and then back, giving a single
        // flash.
        objectAnimator.setRepeatCount(1);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.start();
    }

    public void openDrawer() {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Called from the constructor through setupMenu, and again on every refresh; the returned list
     * becomes the adapter's rows.
     */
    public abstract List buildMenuItems(Activity activity, boolean updateMarketData);

    public abstract void refreshTwoFactorItem();

    public abstract void refreshTransfersItem();

    public abstract void refreshDebitCardItem();

    /**
     * The order matters: rows are loaded before the adapter is attached, and the view hooks run
     * only after the adapter and the drawer listener are in place.
     */
    public final void setupMenu(final BaseActivity activity) {
        recyclerView = drawerLayout.findViewById(R.id.nav_menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new NavMenuAdapter(activity, this);
        adapter.setItems(loadMenuItems(activity, false));
        adapter.setItemListener(new NavMenuAdapter.ItemListener<NavMenuItemDescriptor>() {
            @Override
            public void onMessage(String message) {
                showMessage(message);
            }

            @Override
            public void onRefreshRequested() {
                showAccountMetrics();
            }

            @Override
            public void onTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
                handleTwoFactorAction(action);
            }

            @Override
            public void onItemSelected(NavMenuItemDescriptor navMenuItemDescriptor) {
                onItemClicked(navMenuItemDescriptor);
            }

            public void onItemClicked(NavMenuItemDescriptor navMenuItemDescriptor) {
                navigateTo(navMenuItemDescriptor);
            }
        });
        // The adapter hands back plain data, so it is cast to NavMenuItem before dispatch by type.
        adapter.setMenuItemClickListener((selectionAdapter, data, v) -> onMenuItemClicked(selectionAdapter, (NavMenuItem) data, v));
        recyclerView.setAdapter(adapter);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Ensures one full rebind per opening: the first slide of the menu drawer clears the
            // flag, and closing that drawer sets it again.
            public boolean notifyOnSlide = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only slides of the drawer whose view is the recycler trigger the rebind.
                if (drawerView.equals(recyclerView) && notifyOnSlide) {
                    notifyDataChanged();
                    notifyOnSlide = false;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BaseUIUtil.hideSoftKeyboardFromView(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The adapter is told of every drawer close, whichever drawer view closed.
                adapter.onDrawerClosed();
                if (drawerView.equals(recyclerView)) {
                    notifyOnSlide = true;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                adapter.onDrawerStateChanged();
            }
        });
        initHeaderView();
        initFooterView();
        initExtraViews();
        onRecyclerReady(activity, recyclerView);
    }

    @Override
    public void onNavStart() {
        adapter.onStart();
        super.onNavStart();
    }

    /**
     * Handles the row types that need special routing; any other type does nothing here.
     */
    public final void onMenuItemClicked(SelectionAdapter selectionAdapter, NavMenuItem navMenuItem, View view) {
        switch (navMenuItem.getType()) {
            case BASIC_IMPACT:
            case CARBON_OFFSETS:
                // Impact rows carry a descriptor of their own, which goes through the same
                // navigateTo checks as other rows.
                navigateTo(((ImpactNavItem) navMenuItem).getImpactData());
                break;
            case LOG_OUT:
                activity.showDialog(3);
                break;
            case IMPACT_ACCOUNT_SUMMARY:
                Intent accountSummaryIntent = BaseUIUtil.createIntentForClass(activity, AccountDetailsActivity.class);
                accountSummaryIntent.putExtra("no_collapse", "true");
                accountSummaryIntent.putExtra("open_in_root", true);
                startActivityOrNavigate(null, accountSummaryIntent);
                break;
            case TWO_FACTOR_IMPACT:
                handleTwoFactorAction(((MenuItemTwoFactorHolder) ((ImpactNavItem) navMenuItem).getImpactData()).s());
                break;
            case DEBIT_CARD:
                // The DEBIT_CARD row is expected to be a DebitCardNavItem; its card id selects the
                // card the pre-auth screen opens.
                DebitCardInfo debitCardInfo = (DebitCardNavItem) navMenuItem;
                Intent debitCardIntent = LorvaViaCardPreAuthActivity.createStartIntent(activity, debitCardInfo.getCardId());
                debitCardIntent.putExtra("no_collapse", "true");
                startActivityOrNavigate(null, debitCardIntent);
                break;
            case COMPLETE_APPLICATION:
                completeApplication();
                break;
            default:
                break;
        }
    }

    public final void reloadItems() {
        // Unlike the initial build, rebuilds pass true for updateMarketData.
        adapter.setItems(loadMenuItems(activity, true));
    }

    public abstract int getLayoutId();

    @Override
    public void refresh() {
        // A null adapter means setupMenu has not run yet, so there is nothing to rebuild.
        if (adapter != null) {
            if (!recyclerView.isComputingLayout()) {
                reloadItems();
            } else {
                // RecyclerView rejects adapter changes during layout, so the rebuild is posted to
                // run after the current pass.
                recyclerView.post(this::reloadItems);
            }
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public DrawerLayout drawerLayout() {
        return drawerLayout;
    }

    public void notifyItemChanged(NavMenuItem navMenuItem) {
        notifyItemUpdated(navMenuItem, null);
    }

    public void notifyItemUpdated(NavMenuItem navMenuItem, Unit value) {
        // Unlike refresh, an update arriving during layout is dropped rather than posted.
        if (!recyclerView.isComputingLayout()) {
            int itemIndex = adapter.indexOfItem(navMenuItem);
            if (itemIndex != -1) {
                // A non-null payload lets the adapter do a partial rebind; null asks for a full
                // rebind of that row.
                if (value != null) {
                    adapter.notifyItemChanged(itemIndex, value);
                } else {
                    adapter.notifyItemChanged(itemIndex);
                }
            }
        }
    }

    public final void showAccountMetrics() {
        AccountMetricsBottomSheetDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "Account Metrics");
    }

    public final void completeApplication() {
        // Same close-before-leave sequence as showMessage and navigateTo.
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        AssoAuthenticator.openCompleteApplicationSso(activity);
    }

    public final void handleTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
        Intent intent;
        // Four actions build an intent that is started below; ACTIVATE_VIA_SID starts SSO directly
        // and returns; any other action is only logged.
        switch (action) {
            case ADD_USER:
                intent = new Intent(activity, LorvaViaEnableUserActivity.class);
                break;
            case RECOVER_COMMON:
                intent = LorvaViaRecoveryActivity.createStartIntent(activity, true);
                break;
            case RECOVER_UUID:
                intent = LorvaViaUuidRecoveryActivity.createStartIntent(activity, true);
                break;
            case GENERATE_CODE:
                intent = LorvaViaContext.createStartIntent(activity);
                break;
            case ACTIVATE_VIA_SID:
                drawerLayout.setSaveEnabled(false);
                closeDrawerIfOpen();
                AssoAuthenticator.startSocketSso();
                return;
            default:
                logger.err("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = " + action.ordinal());
                return;
        }
        // All four intent-based actions share this extra and the same start path.
        intent.putExtra("no_collapse", "true");
        startActivityOrNavigate(null, intent);
    }

    /**
     * The boolean result lets callers add a fallback key when the first one is absent.
     */
    public boolean addBasicItem(Map map, List list, String key) {
        NavMenuItemDescriptor item = (NavMenuItemDescriptor) map.get(key);
        if (item != null) {
            list.add(new ExpandableMenuItemBase(NavMenuItem.Type.BASIC_TWS, item));
            return true;
        }
        return false;
    }

    public void addTopActions(Map map, List list, String[] keys) {
        // The strip collects the keys in the given order and is added only if at least one key is
        // present.
        ExpandableMenuItemBase parent = new ExpandableMenuItemBase(NavMenuItem.Type.TOP_ACTIONS, null);
        for (String key : keys) {
            if (map.containsKey(key)) {
                parent.getItems().add((NavMenuItemDescriptor) map.get(key));
            }
        }
        if (!parent.getItems().isEmpty()) {
            list.add(parent);
        }
    }

    public void addFeedbackSection(Map itemsMap, List items) {
        ExpandableMenuItemBase feedbackNavItem = null;
        // Gathers the three feedback keys in this order; the resulting section holds one EXPANDED
        // child carrying all found descriptors.
        List<NavMenuItemDescriptor> feedbackChildren = new ArrayList<>(3);

        for (String key : new String[]{"FEEDBACK", "IBOT_FEEDBACK", "BETA_FEEDBACK"}) {
            NavMenuItemDescriptor data = (NavMenuItemDescriptor) itemsMap.get(key);
            if (data != null) {
                feedbackChildren.add(data);
            }
        }

        if (!feedbackChildren.isEmpty()) {
            feedbackNavItem = createExpandedItem();
            feedbackNavItem.getDescriptors().addAll(feedbackChildren);
        }

        NavMenuItemDescriptor friendReferral = (NavMenuItemDescriptor) itemsMap.get("FRIEND_REFERRAL");
        // -1 marks "no feedback section". Example: only BETA_FEEDBACK present gives a Feedback
        // section with one child holding that single descriptor.
        int feedbackResId = feedbackNavItem != null ? R.string.FEEDBACK : -1;

        if (feedbackResId != -1) {
            ExpandableMenuItemBase feedbackItem = createExpandableItem(feedbackResId);
            feedbackItem.getChildren().add(feedbackNavItem);
            items.add(feedbackItem);
        }

        // Friend referral is a separate row after the feedback section and does not depend on it.
        if (friendReferral != null) {
            items.add(new ExpandableMenuItemBase(NavMenuItem.Type.FRIEND_REFERRAL, friendReferral));
        }
    }

    public void addAdsSection(final List items) {
        // Debug builds never request or show the ads row.
        if (ConnectionController.isDebugBuild()) return;

        LinksCache.getInstance().requestLinksForType(RestWebAppType.ADS_MANAGER, new LinksCallback() {
            @Override
            public void deliver(final Map links) {
                // The result is handled on the UI thread before items or the adapter are touched.
                BaseUIUtil.runOnUiThreadOrPlatform(() -> addAdsItemIfPresent(links, items));
            }

            @Override
            public void onError(String errorMessage) {
                Logger2.error("TwsNavigationDrawer failed to load ads link data: " + errorMessage);
            }

            public final void addAdsItemIfPresent(Map links, List items) {
                if (LinksCache.firstLinkForType(RestWebAppType.ADS_MANAGER, links) != null) {
                    // While the build is still running, the row is appended to the list being
                    // built; afterwards that list already belongs to the adapter, so a full
                    // refresh rebuilds the menu instead.
                    if (loading) {
                        items.add(new ExpandableMenuItemBase(NavMenuItem.Type.ADS, null));
                    } else {
                        NavMenuDrawerBase.this.refresh();
                    }
                }
            }
        });
    }

    public NavMenuItem addExpandableSection(List items, int titleResourceId, NavMenuItem.Type itemType) {
        ExpandableMenuItemBase parent = createExpandableItem(titleResourceId);
        ExpandableMenuItemBase item = createItemOfType(itemType);
        parent.getChildren().add(item);
        items.add(parent);
        // The parent is returned because it is the row scrollToItem must find and expand.
        return parent;
    }

    public boolean addPendingTasksItem(Map itemsMap, List items, String key) {
        // Checks key presence, not value, before wrapping the value in a pending-tasks row.
        if (itemsMap.containsKey(key)) {
            items.add(new ExpandableMenuItemBase(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, (NavMenuItemDescriptor) itemsMap.get(key)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds an impact row with its default type; returns whether the key was present.
     */
    public boolean addItemIfPresent(Map itemsMap, List items, String key) {
        return addItemOfType(itemsMap, items, key, null);
    }

    /**
     * A null type lets ImpactNavItem choose its default type. Map values for these keys must be
     * NavMenuItemDescriptors.
     */
    public boolean addItemOfType(Map itemsMap, List items, String key, NavMenuItem.Type type) {
        NavMenuItemDescriptor data = (NavMenuItemDescriptor) itemsMap.get(key);
        if (data != null) {
            items.add(type == null ? new ImpactNavItem(data) : new ImpactNavItem(data, type));
            return true;
        }
        return false;
    }
}
