package atws.shared.columnchooser

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds the app's drawable (and colour) for an icon name that the server sends (market data icons, exchange
 * logos, alignment icons): the resource of that name, lower case with other characters as '_'. Lookups are
 * cached; the cache is cleared when the theme or icon settings change.
 */
object IconResolver {

    private val cache = ConcurrentHashMap<String, Int>()

    /** Resource name of an icon name: "Pos-Align" -> "pos_align". */
    @JvmStatic
    fun resourceName(iconName: String): String =
        iconName.trim().lowercase(Locale.US).replace(Regex("[^a-z0-9_]"), "_")

    private fun resourceId(context: Context, iconName: String?, type: String): Int {
        if (iconName.isNullOrBlank()) return 0
        val key = "$type/$iconName"
        return cache.getOrPut(key) {
            context.resources.getIdentifier(resourceName(iconName), type, context.packageName)
        }
    }

    /** The drawable of the icon name, null when the app has none. */
    @JvmStatic
    fun getDrawable(context: Context, iconName: String?): Drawable? {
        val id = resourceId(context, iconName, "drawable")
        return if (id != 0) ContextCompat.getDrawable(context, id) else null
    }

    @JvmStatic
    fun getIcon(context: Context, iconName: String?): Drawable? = getDrawable(context, iconName)

    @JvmStatic
    fun getIconDrawable(context: Context, iconName: String?): Drawable? = getDrawable(context, iconName)

    @JvmStatic
    fun resolve(context: Context, iconName: String?): Drawable? = getDrawable(context, iconName)

    @JvmStatic
    fun resolveIcon(context: Context, iconName: String?): Drawable? = getDrawable(context, iconName)

    /** The colour of the name: a colour resource of that name, a "#RRGGBB" value, or grey. */
    @JvmStatic
    fun getColor(context: Context, name: String?): Int {
        val id = resourceId(context, name, "color")
        if (id != 0) return ContextCompat.getColor(context, id)
        return try {
            if (name != null && name.startsWith("#")) Color.parseColor(name) else Color.GRAY
        } catch (e: IllegalArgumentException) {
            Color.GRAY
        }
    }

    fun clearCache() {
        cache.clear()
    }
}
