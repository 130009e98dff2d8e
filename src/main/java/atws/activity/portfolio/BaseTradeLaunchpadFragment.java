/*
 * Bottom-sheet trade launchpad that lists recent records from a recurring-portfolio subscription
 * and offers actions to search for an order, open orders and trades, recurring investments and
 * contract details. Most actions dismiss the sheet after they start their screen. The subscription
 * is looked up by a key built from the runtime class name, or created through the subclass.
 * FragmentLogic is fed the lifecycle events, and the read-only/read-write switch logic is built
 * lazily and released with the view.
 */
package atws.activity.portfolio;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.contract.select.ContractSelectedParcelable;
import counters.TradeLaunchpadHost;
import app.navigation.NavigationHub;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;
import atws.shared.util.SelectContractIntents;

import contracts.QuotePersistentItem;

import control.ConnectionController;
import control.Record;

import java.util.List;

import navigation2.AssoAuthenticator;

public abstract class BaseTradeLaunchpadFragment<T extends RecurringPortfolioSubscription>
    extends TwsBottomSheetDialogFragment
    implements RecurringPortfolioCallbacks, atws.shared.activity.base.RoRwSwitchContext
{
    public static final String TAG = "trade_launchpad";
    public static final CompanyLogoLoader.CompanyLogoType RECENT_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.WHITE;

    /**
     * Built from the runtime class name, so each subclass gets its own key.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey( getClass().getName() );
    /**
     * Created in onCreate. Every lifecycle hook below uses it, so none of them may run before
     * onCreate.
     */
    private FragmentLogic m_logic;

    private RecyclerView m_recentRecyclerView;
    protected RecordAdapter m_recentsAdapter;
    private View m_recentPanel;
    /**
     * Filled lazily by getSubscription or set from outside.
     */
    protected T m_subscription;
    protected View m_content;

    @Override
    public String loggerName()
    {
        return "BaseTradeLaunchpadFragment";
    }

    public abstract int layoutId();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        m_logic = new FragmentLogic( this );
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        m_content = inflater.inflate( layoutId(), container, false );
        return m_content;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The subscription is detached once the view is gone. Releasing the switch logic makes
        // roRwSwitchLogic build a new one for the next view.
        m_logic.detachSubscriptionFromFragment();
        if( m_roRwSwitchLogic != null ) {
            m_roRwSwitchLogic.release();
            m_roRwSwitchLogic = null;
        }
    }

    private RoRwSwitchLogic2 m_roRwSwitchLogic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey()
    {
        return subscriptionKey();
    }

    @Override
    public atws.shared.activity.base.ActivityStateMask states()
    {
        // Requires the host activity to be a BaseActivity, because the cast fails otherwise.
        return ( (BaseActivity) getActivity() ).states();
    }

    public RoRwSwitchLogic2 createRoRwSwitchLogic()
    {
        return new RoRwSwitchLogic2( this );
    }

    /** The sheet's read-only/read-write switch: made on first use (createRoRwSwitchLogic), released with its view. */
    @Override
    public RoRwSwitchLogic2 roRwSwitchLogic()
    {
        if( m_roRwSwitchLogic == null ) {
            m_roRwSwitchLogic = createRoRwSwitchLogic();
        }
        return m_roRwSwitchLogic;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        m_logic.onSaveState();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // FragmentLogic's destroy hook runs at stop here, not at destroy.
        m_logic.onFragmentDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_logic.onFragmentResume();
        // Investments are reloaded on each resume, which keeps the recurring action's count
        // current.
        RecurringInvestmentManager.getInstance().reloadInvestments( requireContext() );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_logic.onFragmentPause();
    }

    @Override
    public Activity getActivityIfSafe()
    {
        return m_logic.getSafeFragmentActivity();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // initUI must come first, because initAdapter sets the adapter on the list found there.
        initUI();
        initAdapter();
    }

    public void initUI()
    {
        m_recentRecyclerView = m_content.findViewById( R.id.recents_list );
        m_recentRecyclerView.setHasFixedSize( true );
        m_recentRecyclerView.setItemAnimator( null );
    }

    private void initAdapter()
    {
        T subscription = getSubscription();
        if ( subscription != null ) {
            List<Record> records = subscription.getRecords();

            // The adapter is built over the subscription's own record list, so updateAdapter only
            // needs to notify it.
            m_recentsAdapter = createRecentAdapter( records, requireContext(), subscription );
            m_recentRecyclerView.setAdapter( m_recentsAdapter );
            m_recentsAdapter.setClickListener( ( item, record, view ) -> openContractDetails( (Record) record ) );

            m_recentPanel = m_content.findViewById( R.id.recent_panel );
            // Hides the recents panel when there are no records.
            showRecentPanel( records.size(), false );
        }
    }

    public abstract RecordAdapter createRecentAdapter( List<Record> records,
            Context ctx,
            T subscription );

    @Override
    public View findViewById( int viewId )
    {
        // Returns null if called before the view is created or after m_content is gone, and logs a
        // stack trace.
        if ( m_content != null ) {
            return m_content.findViewById( viewId );
        } else {
            logger().err( "Can not find view by id, m_rootView==null on " + this, new Exception( "TRACE" ) );
            return null;
        }
    }

    public void updateAdapter()
    {
        T subscription = getSubscription();
        // With no subscription the count is 0, so the panel is hidden.
        int count = subscription != null ? subscription.getRecords().size() : 0;
        showRecentPanel( count, false );
        if ( m_recentsAdapter != null ) {
            m_recentsAdapter.notifyDataSetChanged();
        }
    }

    public void showRecentPanel( int recordsCount, final boolean clear )
    {
        BaseUIUtil.setVisibleOrGone( m_recentPanel, recordsCount != 0 );
    }

    public BaseSubscription.SubscriptionKey subscriptionKey()
    {
        return m_subscriptionKey;
    }

    public void setSubscription( T subscription )
    {
        m_subscription = subscription;
    }

    public abstract BaseSubscription locateSubscription();

    public abstract T createSubscription( BaseSubscription.SubscriptionKey subscriptionKey );

    /**
     * Uses the cached subscription, then the registered one for this key, and creates one only if
     * both are missing. The cast is unchecked, so a subscription registered under this key must be
     * of type T.
     */
    @Override
    public T getSubscription()
    {
        if ( m_subscription == null ) {
            m_subscription = (T) SubscriptionKeys.findSubscription( subscriptionKey() );
            if ( m_subscription == null ) {
                m_subscription = createSubscription( subscriptionKey() );
            }
        }

        return m_subscription;
    }

    @Override
    public abstract RecurringPortfolioSubscription.PositionCallback getCounterCallback();

    /**
     * The sheet is dismissed first. With no account selected, opening the order screen goes
     * through RoRwSwitchLogic2, and otherwise the callback runs at once with this activity. The
     * callback opens an order-edit intent for the given action.
     */
    public void startSearchScreenForOrder( final char action )
    {
        ResultCallback callback = target -> {
            final Context ctx = (Context) target;
            if ( ctx != null ) {
                Intent orderIntent =
                    SelectContractIntents.newOrderEditIntent( ctx, action, null, false );
                ctx.startActivity( orderIntent );
            }
        };

        dismiss();
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity != null ) {
            if ( ConnectionController.getInstance().isAccountUnselected() ) {
                RoRwSwitchLogic2.startActivityFromActivity( fragmentActivity, callback );
            } else {
                callback.onResult( fragmentActivity );
            }
        } else {
            logger().err( ".startSearchScreenForOrder failed. Activity is null" );
        }
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    /**
     * A host implementing TradeLaunchpadHost gets the first chance to handle the click. If it does
     * not, the transactions screen opens. The sheet is dismissed in both cases.
     */
    public void ordersAndTradesClickProcessing( OrdersTradesPageType ordersTradesPage )
    {
        BaseActivity baseActivity = (BaseActivity) getActivity();

        boolean processedByHost = false;
        if ( baseActivity instanceof TradeLaunchpadHost ) {
            processedByHost = ( (TradeLaunchpadHost) baseActivity ).processTradeLaunchpadClick( ordersTradesPage );
        }

        if ( !processedByHost ) {
            if ( baseActivity != null ) {
                openTransactions( ordersTradesPage, baseActivity );
            } else {
                logger().err( "Can't open transactions screen, activity is null" );
            }
        }
        dismiss();
    }

    public void recurringClickProcessing()
    {
        // With no recurring investments, it opens the SSO browser flow for a new one. Otherwise it
        // opens the recurring page of orders and trades.
        if ( RecurringInvestmentManager.getInstance().countInvestments() == 0 ) {
            Activity activity = getActivityIfSafe();
            if ( activity != null ) {
                AssoAuthenticator.openSsoByBrowserType( activity, RecurringInvestmentManager.createRequest() );
                dismiss();
            } else {
                logger().err( ".recurringClickProcessing Error occurred. Activity is null" );
            }
        } else {
            ordersAndTradesClickProcessing( OrdersTradesPageType.RECURRING );
        }
    }

    public void openTransactions( OrdersTradesPageType page, BaseActivity baseActivity )
    {
        // Opens the page over the current screen as a transparent activity, not at the root.
        Intent intent = new OrdersTradesIntentBuilder( page )
                .setOpenInRoot( false )
                .setTransparent( true )
                .toIntent( baseActivity );
        baseActivity.startActivity( intent );
    }

    public abstract void startSearchScreenForContractDetails();

    public void openContractDetails( Record record )
    {
        // Builds the quote item from the record's contract key, security type and underlying, and
        // passes it as the contract-details extra to the chart screen. The sheet is dismissed even
        // if there is no activity.
        QuotePersistentItem pItem = new QuotePersistentItem( record.contractKey() );
        pItem.setSecType( record.secType() );
        pItem.setUnderlying( record.underlying() );

        Activity activity = getActivity();
        if ( activity != null ) {
            Intent intent = new Intent( activity, NavigationHub.getLaunchIntents().getChartClass() );
            intent.putExtra( "atws.contractdetails.data", new ContractSelectedParcelable( pItem ) );
            activity.startActivity( intent );
        } else {
            logger().err( ".openContractDetails failed. Activity is null" );
        }
        dismiss();
    }

    @Override
    public void updateFromRecord( Record rec )
    {
        // Does nothing until initAdapter has created the adapter.
        if ( m_recentsAdapter != null ) {
            m_recentsAdapter.updateFromRecord( rec );
        }
    }

    @Override
    public abstract void updateRecurringInvestmentData();

    @Override
    public boolean onPrepareDialog( int id, Dialog dialog, Bundle args )
    {
        return false;
    }
}
