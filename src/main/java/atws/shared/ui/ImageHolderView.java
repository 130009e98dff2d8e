package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image page of a swiper; cleanup() lets its image go once the page is off screen.
 */
public class ImageHolderView extends AppCompatImageView {

    public ImageHolderView(Context context) {
        super(context);
    }

    public ImageHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void cleanup() {
        setImageDrawable(null);
    }
}
