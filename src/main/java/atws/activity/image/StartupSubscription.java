/*
 * Coordinates app start-up so that platform post-initialisation runs only after the platform is
 * ready and a 2000 ms delay has passed. The constructor registers a local broadcast receiver for
 * the ready signal, or marks the platform ready at once if it is already initialised. It also
 * posts the timeout on a main-thread handler. Each event sets its flag and calls
 * performPostLoading, so whichever arrives second starts the work. postInit runs on the app worker
 * thread, and the result is posted back to the main thread, where state becomes STATE_DONE and the
 * bound activity is told.
 */
package atws.activity.image;

import app.bridge.TwsPlatformImpl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppWorkerThread;

import utils.Logger2;

/**
 * Little subscription which could be really handful in some cases
 */
public class StartupSubscription extends BaseSubscription
{
    public static final int STATE_LOADING = 1;
    public static final int STATE_DONE = 2;

    public boolean timeoutElapsed;
    public boolean platformReady;

    // current subscription state
    public int state = 0;

    public final Runnable startupTimeoutRunnable = new Runnable() {
        @Override
        public void run()
        {
            timeoutElapsed = true;
            performPostLoading();
        }
    };

    public BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The receiver is removed on first delivery, and unregisterPlatformReceiver sets
            // platformReady before performPostLoading checks it.
            if( "atws.app.service.PLATFORM_READY".equals( intent.getAction() ) )
            {
                unregisterPlatformReceiver();
                performPostLoading();
            }
        }
    };
    public final Handler handler;

    public StartupSubscription( BaseSubscription.SubscriptionKey key )
    {
        super( key );

        if( TwsPlatformImpl.isInitialized() )
        {
            // Nulling the receiver first makes unregisterPlatformReceiver skip the
            // LocalBroadcastManager call and only set platformReady, because nothing was
            // registered.
            platformReadyReceiver = null;
            unregisterPlatformReceiver();
        }
        else
        {
            LocalBroadcastManager.getInstance( TwsApp.i() ).registerReceiver( platformReadyReceiver, new IntentFilter( "atws.app.service.PLATFORM_READY" ) );
        }

        handler = new Handler( Looper.getMainLooper() );
        // The handler uses the main looper, so startupTimeoutRunnable and the final state change
        // both run on the main thread.
        handler.postDelayed( startupTimeoutRunnable, 2000 );
        state = STATE_LOADING;
    }

    @Override
    public void bindActivity( Activity activity )
    {
        onActivityAttached( (BaseStartupActivity) activity );
    }

    public void onActivityAttached( BaseStartupActivity activity )
    {

    }

    public void onActivityPaused( BaseStartupActivity activity )
    {

    }

    @Override
    public void subscribe()
    {
    }

    @Override
    public void unsubscribe()
    {
    }

    @Override
    public void detachActivity( Activity activity )
    {
        onActivityPaused( (BaseStartupActivity) activity );
    }

    @Override
    public SurvivalLevel survivalLevel()
    {
        return SurvivalLevel.KEEP_FOREVER;
    }

    /**
     * Lets an activity that binds after the STATE_DONE notification read the current state.
     */
    public int getState()
    {
        return state;
    }

    public final void notifyActivityState()
    {
        BaseStartupActivity bsa = (BaseStartupActivity) activity();
        if( bsa != null )
        {
            bsa.onStateChange( state );
        }
    }

    public final void unregisterPlatformReceiver()
    {
        // Set before the null check, so the platform is marked ready whether or not a receiver was
        // registered.
        platformReady = true;
        if( platformReadyReceiver != null )
        {
            LocalBroadcastManager.getInstance( TwsApp.i() ).unregisterReceiver( platformReadyReceiver );
        }
    }

    public final void performPostLoading()
    {
        // Example: a broadcast at 500 ms sets platformReady while timeoutElapsed is false, so
        // nothing happens; the timeout at 2000 ms then finds both true and starts postInit. If the
        // broadcast comes at 3000 ms, the timeout call does nothing and the broadcast call starts
        // the work.
        if( platformReady )
        {
            if( timeoutElapsed )
            {
                AppWorkerThread worker = AppWorkerThread.getInstance();
                if( worker != null )
                {
                    worker.execute( new Runnable() {
                        @Override
                        public void run()
                        {
                            TwsPlatformImpl.requireInstance().postInit();
                            // Posting back through the main handler keeps the state change and the
                            // activity callback off the worker thread.
                            handler.post( new Runnable() {
                                @Override
                                public void run()
                                {
                                    state = STATE_DONE;
                                    notifyActivityState();
                                }
                            } );
                        }
                    } );
                }
                else
                {
                    // Without a worker, state stays STATE_LOADING and no activity is notified.
                    Logger2.err( "StartupSubscription.performPostLoading-> worker is null" );
                }
            }
        }
    }

}
