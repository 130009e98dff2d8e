/*
 * Menu entry built from one container JSON object: the display name becomes its title, and the
 * container id goes into the intent that opens the discover screen. The icon is fetched through
 * ImageLoader on the first loadIconInto call and then cached. The state moves from idle to loading
 * to loaded and never goes back. Only the most recent observer, held weakly, receives the result.
 */
package navmenu.containers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.melneno.restapiwebapp.discover.DiscoverActivity
import images.ImageLoader
import org.json.JSONObject
import utils.Logger2
import utils.ResultCallback
import java.lang.ref.WeakReference

/**
 * getString throws JSONException when a key is missing, which the repository's parser catches to
 * drop this entry.
 */
class DiscoverImageItem(context: Context, private val data: JSONObject) : NavMenuItemDescriptor(
    data.getString(KEY_DISPLAY_NAME), null, null,
    DiscoverActivity.createIntent(context, data.getString(KEY_CONTAINER_ID))
) {

    @Volatile
    private var state = STATE_IDLE

    private var image: Drawable? = null

    /**
     * Held weakly so the item does not keep a caller's observer alive; it is replaced on each
     * loadIconInto call.
     */
    private var observerRef: WeakReference<Observer<Drawable?>?>? = null

    override fun loadIconInto(context: Context, observer: Observer<Drawable?>?) {
        observerRef = WeakReference(observer)
        // While loading, nothing happens here; the pending callback notifies the latest observer
        // stored above. A failure also ends in the loaded state, so a failed icon is never
        // retried.
        when (state) {
            STATE_IDLE -> {
                loadImage(context)
            }

            STATE_LOADED -> {
                observerRef?.get()?.onChanged(image)
            }
        }
    }

    private fun loadImage(context: Context) {
        state = STATE_LOADING
        ImageLoader.load(context, data, object : ResultCallback<Bitmap> {
            override fun onFailure(s: String?) {
                Logger2.error("Error loading DiscoverImage: $s")
                image = null
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }

            override fun onSuccess(bitmap: Bitmap?) {
                // A null bitmap gives a null drawable, the same result as a failure.
                image = bitmap?.let { BitmapDrawable(context.resources, it) }
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }
        })
    }

    companion object {
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_CONTAINER_ID = "container_id"

        private const val STATE_IDLE = 0
        private const val STATE_LOADING = 1
        private const val STATE_LOADED = 2
    }
}
