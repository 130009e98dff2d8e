/*
 * Ad-image subscription for the PDF chart screen: it supplies no ad image, and each pause clears
 * the saved setting that records the PDF intro as shown.
 */
package pdf2;

import ads.AdImage;

import atws.activity.image.BaseAdImageSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppSettings;

import java.io.IOException;

public class PdfChartImageSubscription extends BaseAdImageSubscription {

    public PdfChartImageSubscription(final BaseSubscription.SubscriptionKey sk) {
        super(sk);
    }

    /**
     * No ad banner on the PDF chart screen.
     */
    @Override
    public AdImage getAdImage() {
        IOException loadError = AdImage.LOAD_ERROR;
        return null;
    }

    @Override
    public void onPause() {
        // This runs on every pause, so the setting reads false after any pause of this screen.
        AppSettings.instance.setPdfIntroShown(false);
    }
}
