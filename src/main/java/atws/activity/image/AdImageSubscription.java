/*
 * Concrete ad-image subscription whose getAdImage reads the shared AdImage.error into a local and
 * returns null, so it supplies no image.
 */
package atws.activity.image;

import ads.AdImage;

import atws.shared.activity.base.BaseSubscription;

import java.io.IOException;

public class AdImageSubscription extends BaseAdImageSubscription
{
    public AdImageSubscription( BaseSubscription.SubscriptionKey key )
    {
        super( key );
    }

    @Override
    public AdImage getAdImage()
    {
        IOException error = AdImage.error;
        return null;
    }
}
