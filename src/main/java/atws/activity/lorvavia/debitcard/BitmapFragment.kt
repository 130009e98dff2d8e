package atws.activity.lorvavia.debitcard

import android.graphics.Bitmap
import androidx.fragment.app.Fragment

/**
 * Headless fragment, retained across configuration changes, that keeps the rendered debit card
 * images so that the navigation menu does not render them again.
 */
class BitmapFragment : Fragment() {
    private val bitmaps = HashMap<String, Bitmap>()

    fun bitmap(cardId: String): Bitmap? = bitmaps[cardId]

    fun putBitmap(cardId: String, bitmap: Bitmap) {
        bitmaps[cardId] = bitmap
    }
}
