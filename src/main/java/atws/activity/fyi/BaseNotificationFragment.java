/*
 * Hosts the notification screens as ViewPager2 tabs and relays FYI updates to the child list that
 * implements FyiScreen. On view creation it stops early when there is no route info, builds the
 * pager adapter from the subclass and selects the tab named by the notification_mode argument, FYI
 * by default. After recreation it reconnects to the child fragments that already exist. Each
 * selected tab is written back into the arguments so it is chosen again on recreation. The
 * clear_input_intent flag saved with the state keeps preOnCreateGuarded from reapplying the launch
 * intent's route id.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseFragment;
import atws.activity.base.ToolbarHost;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.CrashHandler;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.FyiFragmentHost;
import atws.shared.fyi.FyiPagerAdapter;
import atws.shared.fyi.FyiScreen;
import atws.shared.fyi.NotificationMode;
import atws.shared.fyi.WebViewDialog;

import control.ConnectionController;

import java.util.List;

import app.resources2.ResourceStrings;

import navigation.PageSwitcher;

import app.navigation.NavigationHub;

public abstract class BaseNotificationFragment extends BaseFragment implements FyiFragmentHost, RootContainerActivity.RootFragment {
    /**
     * Saved as true in onSaveInstanceGuarded; BaseFyiFragment reads the same key.
     */
    public static final String CLEAR_INPUT_INTENT = "clear_input_intent";

    /**
     * Set by initFragments to the child list screen. It stays null until a child registers, so
     * update forwarding and subscription() check it.
     */
    protected FyiScreen m_fyiProvider;
    protected FyiPagerAdapter m_adapter;

    @Override
    public void finishedOnIncorrectStartup() {
        finishedOnIncorrectStartup(getActivity());
    }

    /**
     * Only a launch from a system notification restarts the app with the intent's data URI; other
     * launches and a null activity do nothing here.
     */
    public static void finishedOnIncorrectStartup(FragmentActivity frag) {
        if (frag != null) {
            Intent intent = frag.getIntent();
            if (BaseFyiListLogic.isFromSystemNotify(intent.getExtras())) {
                CrashHandler.restartAppWithUri(true, intent.getData());
                Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + intent.getExtras());
            }
        }
    }

    private void addConfigureToToolbar() {
        if (accessor() != null) {
            List<View> configureAction = addConfigurationIcon(accessor());
            for (View action : configureAction) {
                action.setOnClickListener(v -> {
                    // Clicks are ignored while the fragment is not visible.
                    if (isVisible()) {
                        onConfigureClicked();
                    }
                });
            }
        }
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }

    public abstract List<View> addConfigurationIcon(ToolbarHost toolbar);

    @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // This fragment needs no subscription of its own; subscription() prefers the child's.
        return BaseSubscription.NO_SUBSCRIPTION;
    }
    @Override
    public abstract ActivityHost fyiFragment();

    public abstract FyiPagerAdapter createPagerAdapter();

    public void fyiUpdateArrived(Bundle data) {
        if (m_fyiProvider != null) {
            m_fyiProvider.updateArrived(data);
        }
    }

    public FyiPagerAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.NOTIFICATIONS);
    }

    /**
     * A child that is not a FyiScreen is only logged, and any earlier provider stays in place.
     */
    public void initFragments(Fragment childFragment) {
        if (childFragment instanceof FyiScreen) {
            m_fyiProvider = (FyiScreen)childFragment;
        } else {
            logger().err("NotificationFragment: unknown fragment type" + childFragment);
        }
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override public String loggerName() {
        return "BaseNotificationFragment";
    }

    public abstract void onConfigureClicked();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Stores the selected tab's mode code in the arguments, which onViewCreatedGuarded reads; a
     * position with no mode stores null.
     */
    public void onPageSelectedInt(int position) {
        Bundle args = getArguments();
        if (args != null && m_adapter != null) {
            NotificationMode notificationMode = m_adapter.getModeAt(position);
            String mode = notificationMode != null ? notificationMode.codeName() : null;
            args.putString("atws.fyi.notification_mode", mode);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Stops before the pager is set up when there is no route info, since the activity has
        // been redirected or finished.
        if (finishForInvalidState()) return;

        ViewPager2 viewPager = view.findViewById(R.id.viewpager);
        m_adapter = createPagerAdapter();

        viewPager.setAdapter(m_adapter);
        setupTabLayoutMediator(viewPager);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageSelectedInt(position);
            }

        });

        Bundle args = getArguments();
        NotificationMode mode = NotificationMode.getByCodeName(args != null ? args.getString("atws.fyi.notification_mode") : null);
        // With no mode found, the FYI tab is used. An index of -1 means the adapter lacks that
        // mode, and the pager keeps its current page.
        int index = m_adapter.indexOfMode(mode != null ? mode : NotificationMode.FYI);

        if (index != -1) {
            // Jumps straight to the tab without animating through the pages in between.
            viewPager.setCurrentItem(index, false /*smoothScroll*/);
        } else {
            logger().err(String.format("NotificationFragment: Failed to select %s", mode));
        }

        // After recreation the fragment manager has already restored the child fragments, so they
        // are registered again here to restore m_fyiProvider.
        if (savedInstanceState != null) {
            List<Fragment> fragments = this.getChildFragmentManager().getFragments();
            if (ConnectionController.isExtLogEnabled()) {
                logger().debug(" fragments: " + fragments);
            }
            for (Fragment fragment : fragments) {
                initFragments(fragment);
            }
        }
        addConfigureToToolbar();
    }

    /**
     * Returns true when there is no route info: it shows a login toast, then switches a
     * PageSwitcher host to the portfolio route or finishes any other activity. With no activity
     * attached it returns false.
     */
    private boolean finishForInvalidState() {
        Activity activity = getActivity();

        if (ConnectionController.getInstance().getLastRouteInfo() == null && activity != null) {
            Toast.makeText(activity, ResourceStrings.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), Toast.LENGTH_LONG).show();
            if (activity instanceof PageSwitcher) {
                ((PageSwitcher)activity).switchPage(NavigationHub.getLaunchIntents().getPortfolioRoute(), null );
            } else {
                activity.finish();
            }
            return true;
        }
        return false;
    }


    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // The launch intent's log id becomes the route id only on a fresh start; after recreation
        // the saved flag skips this, so an old intent does not reset the route.
        boolean clearInputIntent = savedInstanceState != null && savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false);
        FragmentActivity activity = getActivity();

        if (!clearInputIntent && activity != null) {
            ConnectionController.getInstance().setRouteId(BaseFyiListLogic.getLogIdFromIntent(activity));
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(CLEAR_INPUT_INTENT, true);
    }

    public void setupTabLayoutMediator(ViewPager2 viewPager) {
        //Intentionally empty, subclasses may override
    }

    public BaseSubscription subscription() {
        // Prefers the child list's subscription and falls back to this fragment's own.
        return m_fyiProvider != null ? m_fyiProvider.getSubscription() : super.getSubscription();
    }

    /** A notification's full text (FyiSubscriptionBase.showExtendedHtml: dialog 99, "extended_html") in a web view dialog. */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // Any other id, or id 99 without args, goes to the superclass.
        return id == 99 && args != null ? WebViewDialog.create(activity, args.getString("extended_html")) : super.onCreateDialog(id, args, activity);
    }
}
