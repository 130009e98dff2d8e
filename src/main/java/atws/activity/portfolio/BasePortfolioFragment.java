/*
 * Builds the portfolio table on a fixed-column RecyclerView and turns scroll activity into
 * viewport reports for subclasses, which supply the layout, columns and viewport handling.
 * Position clicks either expand the row or open contract details. A web widget fragment can be
 * hosted inside one table row: WebWidgetViewHolder adds it through the activity's fragment manager
 * and stores it on the subscription so later attaches can reuse it. An account change resets the
 * widget and, if the screen is not resumed, deactivates the subscription. Activity results go to
 * child fragments and the widget, and a column-configuration result for this layout refreshes the
 * expanded-row subscription.
 */
package atws.activity.portfolio;

import account.AccountSelectionListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bridge.SubscriptionKeys;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ScrollTarget;
import atws.shared.util.OrderHelper;
import atws.shared.util.RequestCodes;
import atws.ui.table.TableListFragment;

import app.resources2.ResourceStrings;

import control.AllowedFeatures;
import control.ConnectionController;

import model2.ColumnModelBase;

import portfolio.PositionRecord;

import text.StringUtils;

import utils.Logger2;
import utils.TwsLocalBroadcastObserver;

import subscription.SubscriptionEntry;

import java.util.Collections;

import kotlin.Unit;

import org.json.JSONException;

public abstract class BasePortfolioFragment<BPFS extends BasePortfolioFragmentSubscription> extends TableListFragment<BPFS> implements PortfolioView, ExpandedRowSubscription.ExpandedRowReceiver, ScrollTarget, ConfigMenuHost
{

    /**
     * Called from onPauseGuarded; only the row holding the web widget registers itself here, so
     * that the widget is removed when the screen pauses.
     */
    public interface PauseListener
    {
        void onPaused();
    }

    /** A row holder told when the table attaches its view to the window. */
    public interface AttachableHolder
    {
        void onAttached();
    }

    /**
     * The widget fragment last added into a row. It is added through the activity's fragment
     * manager rather than the child manager, which is why onActivityResultGuarded delivers results
     * to it separately.
     */
    private PortfolioWebFragment m_finlensWidget;
    /**
     * Set by resetWidget and cleared by saveWidget. While it is true, attachWidget skips its
     * visibility and same-row checks and builds a fresh widget fragment.
     */
    private boolean m_resetWidget;
    private PauseListener m_pauseListener = null;
    /**
     * On an account change the widget is dropped so the next attach loads a new one. A screen that
     * is not resumed also has its subscription deactivated.
     */
    private final AccountSelectionListener m_accountListener = account -> {
        resetWidget();
        if ( !states().isResumed() ) {
            unsubscribe();
        }
    };
    /**
     * View id of the row container that currently holds the widget, or -1 when none does. It stops
     * a re-attach of the same row from moving the widget again.
     */
    private int m_widgetLastViewItemId = -1;

    /**
     * Set to true by the scroll-up broadcast handler in onViewCreatedGuarded.
     */
    protected boolean m_scrollToTopRequested;

    private OneWayScrollPaceableRecyclerView m_recyclerView;

    /**
     * Starts suspended and is enabled in onViewCreatedGuarded or when the window regains focus.
     */
    private final ListScrollListener m_onScrollListener = new ListScrollListener();

    public abstract int layoutResId();

    @Override
    public abstract void viewportSynch( boolean isMostPopulatedView );

    public abstract ColumnLayout getColumnLayout();

    @Override
    public boolean needMarketDataAvailabilityUpdates()
    {
        return true;
    }

    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView()
    {
        return m_recyclerView;
    }

    public OneWayScrollPaceableRecyclerView initRecyclerView()
    {
        return initRecyclerView( 0 );
    }

    /**
     * Must run after the view exists, because it throws if the list view is missing. The position
     * is handed to the layout manager together with the max_scroll dimension. A null item animator
     * means row updates are redrawn in place, without change animations.
     */
    public OneWayScrollPaceableRecyclerView initRecyclerView( int position )
    {
        m_recyclerView = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();

        if ( m_recyclerView == null ) {
            throw new IllegalStateException( "Recycler view was not found" );
        }

        Context context = getContext();
        FixedColumnTableLayoutManager fixedLayoutManager =
                new FixedColumnTableLayoutManager( context, ResourceStrings.getDimension( R.dimen.max_scroll ), position );
        m_recyclerView.setLayoutManager( fixedLayoutManager );

        m_recyclerView.setHasFixedSize( true );
        m_recyclerView.setItemAnimator( null );
        if ( addDividerItemDecoration() ) {
            m_recyclerView.addItemDecoration( new DividerItemDecoration2( getContext() ) );
        }
        return m_recyclerView;
    }

    @Override
    public void onExpandedRowDataUpdate( ExpanderRow row )
    {
        adapter().setSort( row );
    }

    public boolean useStaticSubscriptionKey()
    {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl( String className, BaseSubscription.SubscriptionKey parentKey, int id )
    {
        // With the default of true, all instances under the same parent share one static key and
        // therefore one subscription. Otherwise the key is built from the class name and id.
        return useStaticSubscriptionKey() ? SubscriptionKeys.STATIC_KEYS.toStaticKey( parentKey ) : super.createSubscriptionKeyImpl( className, parentKey, id );
    }

    @Override
    public View findViewById( int resId )
    {
        return super.findViewById( resId );
    }

    @Override
    public Activity activity()
    {
        return getActivity();
    }

    public SwipeRefreshLayout getSwipeRefresh()
    {
        return (SwipeRefreshLayout) findViewById( R.id.swipe_refresh_layout );
    }

    public boolean addDividerItemDecoration()
    {
        return true;
    }

    @Override
    public int listId()
    {
        return R.id.portfolio_list;
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // A root view that already exists is returned as is, so the table view is not inflated
        // twice.
        View view = rootView();
        if ( view == null ) {
            view = inflater.inflate( layoutResId(), container, false );
        }
        return view;
    }

    @Override
    public void onSaveInstanceGuarded( Bundle outState )
    {
        super.onSaveInstanceGuarded( outState );
        // No viewport reports are sent once state has been saved.
        m_onScrollListener.setSuspended( true );
    }

    @Override
    public void onDestroyGuarded()
    {
        // Unregisters the listener added in onViewCreatedGuarded.
        ConnectionController.getInstance().removeAccountListener( m_accountListener );
        super.onDestroyGuarded();
    }

    /**
     * Defers viewport reports during a fling. For example, scrolls that arrive in
     * SCROLL_STATE_FLING only set scrollPending, and the later change to SCROLL_STATE_IDLE sends a
     * single report with view.getFirstVisiblePosition(). While suspended, onScroll reports
     * nothing.
     */
    public class ListScrollListener implements AbsListView.OnScrollListener
    {
        public int scrollState;
        public boolean scrollPending;
        public boolean suspended = true;

        public void setSuspended( boolean suspended )
        {
            this.suspended = suspended;
        }

        public final void notifyViewportChanged( int currentFirstVisibleItem )
        {
            onViewportPositionChanged( currentFirstVisibleItem );
        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
        {
            if ( suspended ) {
                return;
            }

            if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
                scrollPending = true;
                return;
            }

            scrollPending = false;
            notifyViewportChanged( firstVisibleItem );
        }

        @Override
        public void onScrollStateChanged( AbsListView view, int newState )
        {
            scrollState = newState;
            if ( scrollPending && newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                scrollPending = false;
                notifyViewportChanged( view.getFirstVisiblePosition() );
            }
        }
    }

    @Override
    public void onPauseGuarded()
    {
        // Reports are suspended first, and then the widget holder, if registered, removes its
        // fragment before the base pause runs.
        onScrollListener().setSuspended( true );
        if ( m_pauseListener != null ) {
            m_pauseListener.onPaused();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onViewCreatedGuarded( View view, Bundle savedInstanceState ) throws JSONException
    {
        super.onViewCreatedGuarded( view, savedInstanceState );
        ConnectionController.getInstance().addAccountListener( m_accountListener );
        m_onScrollListener.setSuspended( false );
        // The observer is bound to the view lifecycle, so it stops with the view. On the scroll-up
        // action it sets the flag and asks the list to smooth-scroll to position -10.
        TwsLocalBroadcastObserver broadcastObserver = new TwsLocalBroadcastObserver(
                Collections.singletonList( "atws.SCROLL_UP_ACTION" ),
                ( context, intent ) -> {
                    OneWayScrollPaceableRecyclerView rv = getRecyclerView();
                    m_scrollToTopRequested = true;
                    if ( rv != null ) {
                        rv.smoothScrollToPosition( -10 );
                    }
                    return Unit.INSTANCE;
                } );
        getViewLifecycleOwner().getLifecycle().addObserver( broadcastObserver );
    }

    public abstract void onViewportPositionChanged( int currentFirstVisibleItem );

    /**
     * Only gaining focus re-enables reports. Losing focus leaves the listener as it was.
     */
    public void onWindowFocusChanged( boolean hasFocus )
    {
        if ( hasFocus ) {
            onScrollListener().setSuspended( false );
        }
    }

    @Override
    public void showDataAvailabilityDialog( String intent, SubscriptionEntry e )
    {
    }

    public void unsubscribe()
    {
        BaseSubscription s = (BasePortfolioFragmentSubscription) getSubscription();
        if ( s != null ) {
            s.setActive( false );
        }
    }

    @Override
    public void onPositionClickAction( PositionRecord position )
    {
        openContractDetails( position );
    }

    @Override
    public void onPositionItemClick( int position, ColumnModelBase column, PositionRecord record )
    {
        // Null and dummy records are logged and ignored. When the feature flag is on, any column
        // opens details. Otherwise an expandable column that is not the details column expands the
        // row at the adapter position, and every other column opens details.
        if ( record == null ) {
            logger().err( ".onPositionItemClick absent position" );
            return;
        }
        if ( record.isDummy() ) {
            logger().err( "onPositionItemClick. Dummy position:" + record.getKey() );
            return;
        }
        if ( AllowedFeatures.alwaysOpenPositionDetails() ) {
            onPositionClickAction( record );
        } else if ( column.isExpandable() && !column.isDetailsColumn() ) {
            adapter().expandRowAt( position );
        } else {
            onPositionClickAction( record );
        }
    }

    @Override
    public PortfolioSubscriptionHost getBasePortfolioSubscription()
    {
        return (PortfolioSubscriptionHost) getSubscription();
    }

    @Override
    public void onActivityResultGuarded( int requestCode, int resultCode, Intent intent )
    {
        // pass sub-fragments a chance to handle the result
        boolean found = false;
        for ( Fragment fragment : getChildFragmentManager().getFragments() ) {
            if ( fragment instanceof ActivityHost ) {
                ( (ActivityHost) fragment ).onActivityResultGuarded( requestCode, resultCode, intent );
                if ( fragment == m_finlensWidget ) {
                    found = true;
                }
            }
        }

        // Covers the usual case where the widget is not a child fragment, so it still sees the
        // result exactly once.
        if ( !found && m_finlensWidget != null ) {
            m_finlensWidget.onActivityResultGuarded( requestCode, resultCode, intent );
        }

        if ( intent != null ) {
            // Applies only when the returned layout id matches this table's layout. The reset is
            // marked before the refresh so that the refresh rebuilds the expanded rows.
            if ( requestCode == RequestCodes.CONFIGURE_COLUMNS ) {
                String layoutId = intent.getStringExtra( "atws.layout_id" );
                if ( StringUtils.areEqual( layoutId, getColumnLayout().getId() ) ) {
                    BasePortfolioFragmentSubscription s = (BasePortfolioFragmentSubscription) getSubscription();
                    if ( s != null ) {
                        ExpandedRowSubscription ers = s.getSubscriptionState();
                        if ( ers != null ) {
                            ers.markResetPending();
                            ers.refreshSubscription();
                        }
                    }
                }
            }
        }
    }

    @Override
    public abstract int getViewportRowsCount();

    @Override
    public void scrollTo( int position )
    {
        m_recyclerView.scrollToRow( position );
    }

    public ListScrollListener onScrollListener()
    {
        return m_onScrollListener;
    }

    public void openContractDetails( PositionRecord r )
    {
        // The subscription decides whether to run the callback. The callback then opens details
        // through OrderHelper with the activity current at that moment.
        final BasePortfolioFragmentSubscription s = (BasePortfolioFragmentSubscription) getSubscription();
        s.openContractDetails( r, () -> {
            final Activity a = getActivity();
            OrderHelper.openContractDetails( a, r );
        } );
    }

    public void resetHorizontalScroll()
    {
        // Scrolls back by the current horizontal offset to return to the left edge. For example,
        // an offset of 240 gives scrollBy(-240, 0).
        m_recyclerView.scrollBy( -m_recyclerView.computeHorizontalScrollOffset(), 0 );
    }

    /**
     * Each holder gives its item view a generated id so that the view can act as the container for
     * the widget fragment.
     */
    public class WebWidgetViewHolder extends RecyclerView.ViewHolder implements PauseListener, AttachableHolder
    {
        public WebWidgetViewHolder( View view )
        {
            super( view );
            view.setId( View.generateViewId() );
        }

        /** The widget goes into the row once its view is on the window. */
        @Override
        public void onAttached()
        {
            attachWidget();
        }

        @Override
        public void onPaused()
        {
            // Unregisters itself and removes the widget. Resetting the row id lets the next attach
            // add the widget again, even into the same row.
            m_pauseListener = null;
            if ( m_finlensWidget != null ) {
                getActivity().getSupportFragmentManager().beginTransaction().remove( m_finlensWidget ).commitAllowingStateLoss();
                m_widgetLastViewItemId = -1;
            }
        }

        public void attachWidget()
        {
            // Prefers the widget fragment stored on the subscription.
            PortfolioWebFragment loadFinsightFragment = ( (BasePortfolioFragmentSubscription) getSubscription() ).getPortfolioFragment();

            // Without a pending reset, it does nothing while the fragment is hidden or when this
            // row already holds the widget.
            if ( !m_resetWidget ) {
                if ( !isVisible() || m_widgetLastViewItemId == itemView.getId() ) {
                    return;
                }
            }
            // A new fragment is created after a reset or when none is stored. If creation fails,
            // the failure is logged and nothing is attached.
            if ( m_resetWidget || loadFinsightFragment == null ) {
                try {
                    loadFinsightFragment = PortfolioWebFragment.class.newInstance();
                } catch ( Exception e ) {
                    Logger2.err( "WebAppViewHolder.attachFragment can't instantiate fragment for class: " + PortfolioWebFragment.class );
                    return;
                }
            }
            FragmentActivity fragmentActivity = getActivity();
            if ( fragmentActivity != null ) {
                int id = itemView.getId();
                // The fragment is removed and then added synchronously into this row's container,
                // which moves it out of any row that held it before.
                fragmentActivity.getSupportFragmentManager().beginTransaction().remove( loadFinsightFragment ).commitNowAllowingStateLoss();
                fragmentActivity.getSupportFragmentManager().beginTransaction().add( id, loadFinsightFragment ).commitNowAllowingStateLoss();
                m_finlensWidget = loadFinsightFragment;
                saveWidget( loadFinsightFragment );
                m_widgetLastViewItemId = id;
                m_pauseListener = this;
            }
        }
    }

    /**
     * Keeps the widget on the subscription for reuse and ends any pending reset.
     */
    public void saveWidget( PortfolioWebFragment webFragment )
    {
        ( (BasePortfolioFragmentSubscription) getSubscription() ).setPortfolioFragment( webFragment );
        m_resetWidget = false;
    }

    /**
     * Removes the stored widget, calls its onReset, and clears it from the subscription. The reset
     * flag then makes the next attachWidget create a new one.
     */
    public void resetWidget()
    {
        BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
        PortfolioWebFragment webFragment = subscription.getPortfolioFragment();
        if ( webFragment != null ) {
            getActivity().getSupportFragmentManager().beginTransaction().remove( webFragment ).commitAllowingStateLoss();
            webFragment.onReset();
        }
        m_resetWidget = true;
        subscription.setPortfolioFragment( null );
    }

}
