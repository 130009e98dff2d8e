package atws.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

/**
 * An activity that shows images page by page: each page's image view gets its bitmap fitted into
 * the page's size.
 */
public abstract class BaseImageActivity<T extends BaseSubscription> extends BaseActivity<T> {

    /** Shows the bitmap in the view, scaled to fit the image size and centred. */
    public void setBitmap(Rect imageSize, Bitmap bitmap, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMaxWidth(imageSize.width());
        imageView.setMaxHeight(imageSize.height());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
    }
}
