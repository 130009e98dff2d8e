/*
 * Keeps an ad-image subscription alive across activity changes and removes it once two conditions
 * hold: destroyRunnable has run, setting ready, and an activity is attached. The framework's
 * attach and detach callbacks are forwarded to the activity-typed hooks, which toggle
 * activityAttached. destroyIfReady is called from both sides, so whichever of the two events
 * happens last triggers the removal. Both runnables are public fields so other code can post them.
 */
package atws.activity.image;

import ads.AdImage;

import app.bridge.SubscriptionKeys;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

import utils.Logger2;

public abstract class BaseAdImageSubscription extends BaseSubscription
{
    public boolean ready;
    public boolean activityAttached = false;

    /**
     * Forwards an image update to the bound activity and skips the call when none is bound.
     */
    public final Runnable imagesUpdatedRunnable = new Runnable() {
        @Override
        public void run()
        {
            BaseAdImageActivity baseActivity = (BaseAdImageActivity) activity();
            if( baseActivity != null )
            {
                baseActivity.onImagesUpdated();
            }
        }
    };

    public final Runnable destroyRunnable = new Runnable() {
        @Override
        public void run()
        {
            // ready is set even when no activity is attached, so a later onActivityAttached can
            // still destroy the subscription.
            ready = true;
            if( activityAttached )
            {
                destroyIfReady();
            }
        }
    };

    public BaseAdImageSubscription( BaseSubscription.SubscriptionKey key )
    {
        super( key );
        // ready starts false, so getAdImage runs once while this constructor executes.
        if( !ready )
        {
            // the image is requested
            getAdImage();
        }
    }

    public void onActivityBound( BaseAdImageActivity activity )
    {
    }

    /**
     * Loads the ads the ad browser shows. The ad service is not part of this app (stand-in), so
     * there is nothing to load.
     */
    public void loadAdBrowser()
    {
    }

    public void onActivityDetached( BaseAdImageActivity activity )
    {
        activityAttached = false;
    }

    public void onActivityAttached( BaseAdImageActivity activity )
    {
        activityAttached = true;
        destroyIfReady();
    }

    public abstract AdImage getAdImage();

    @Override
    public void bindActivity( Activity activity )
    {
        onActivityBound( (BaseAdImageActivity) activity );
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
        onActivityDetached( (BaseAdImageActivity) activity );
    }

    @Override
    public void attachActivity( Activity activity )
    {
        onActivityAttached( (BaseAdImageActivity) activity );
    }

    @Override
    public SurvivalLevel survivalLevel()
    {
        return SurvivalLevel.KEEP_FOREVER;
    }

    /**
     * Removes this subscription from SubscriptionKeys only after destroyRunnable has set ready;
     * before that, attaching an activity leaves it registered.
     */
    public final void destroyIfReady()
    {
        if( ready )
        {
            Logger2.log( "Destroying " + getClass().getSimpleName() );
            SubscriptionKeys.remove( this );
        }
    }
}
