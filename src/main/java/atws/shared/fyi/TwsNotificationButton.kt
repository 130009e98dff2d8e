/*
 * Draws the notification icon in one of three states: bulletin, unread with a dot, or plain, each
 * tinted by the current tint. Callers change the tint or the dot highlight through setters that
 * only store values, then call updateNotificationButton to rebuild the drawable. Clicks go to the
 * FYI hub, with a fallback that opens the hub on the current activity. A styled attribute can make
 * the view ignore touches.
 */
package atws.shared.fyi

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.navigation.NavigationHub
import app.push2.PushMessageHandler
import atws.shared.util.BaseUIUtil
import control.AppType
import app.resources2.ResourceStrings
import resources.AbstractStorage
import resources.ColorRes
import resources.DimenIds
import resources.DrawableIds
import resources.StringIds
import resources.ViewIds
import utils.Logger2

class TwsNotificationButton : AppCompatImageView {

    /**
     * When true, the dot's green-channel parts take the tint instead of the dot border color.
     */
    private var m_highlightDot = false
    /**
     * Read from the styled attribute in initialize and false by default.
     */
    private var m_shouldDropTouchEvents = false
    /**
     * Property initializers run before the constructor bodies, so initialize and the drawable code
     * already see the themed tint.
     */
    private var m_tint = BaseUIUtil.resolveColor(context, DimenIds.notificationTint)

    private val m_red = ResourceStrings.getColor(ColorRes.red)
    private val m_dotBorder = BaseUIUtil.resolveColor(context, DimenIds.dotBorderColor)

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs)
    }

    /**
     * Color filter for the dot layer: the red channel of the source is drawn in red,
     * the green channel in the tint (when the dot is highlighted) or in the dot border color.
     */
    private fun dotColorFilter() =
        ColorMatrixColorFilter(floatArrayOf(
            toColorFloat(Color.red(m_red)), toColorFloat(Color.red(if (m_highlightDot) m_tint else m_dotBorder)), 0f, 0f, 0f,
            toColorFloat(Color.green(m_red)), toColorFloat(Color.green(if (m_highlightDot) m_tint else m_dotBorder)), 0f, 0f, 0f,
            toColorFloat(Color.blue(m_red)), toColorFloat(Color.blue(if (m_highlightDot) m_tint else m_dotBorder)), 0f, 0f, 0f,
            toColorFloat(Color.alpha(m_red)), toColorFloat(Color.alpha(if (m_highlightDot) m_tint else m_dotBorder)), 0f, 1f, 0f))

    /**
     * Picks by priority: the bulletin drawable when no push messages are pending and bulletins are
     * allowed, then the unread drawable when the counter is not "0", then the plain icon. It
     * returns null if a resource is missing or a layered resource is not a LayerDrawable.
     */
    private fun getCurrentNotificationButtonDrawable(): Drawable? {
        // Bulletins need both the app type to allow them and the account preference not to hide
        // them.
        val isStartupDataPassed = AppType.currentApp().bulletinsAllowed() && !NavigationHub.getLoginIntents().session().account().preferences().hideBulletins()
        return when {
            PushMessageHandler.getInstance().isEmpty && isStartupDataPassed -> AppCompatResources
                    .getDrawable(context, DrawableIds.notificationBulletin)
                    ?.let { wrapDrawable ->
                        wrapDrawable as? LayerDrawable
                    }
                    ?.also { ld ->
                        ld.findDrawableByLayerId(ViewIds.iconLayer).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP)
                        // The background and foreground layers use fixed colors, while only the
                        // icon layer follows the tint.
                        ld.findDrawableByLayerId(ViewIds.bulletinBackgroundLayer).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ResourceStrings.getColor(ColorRes.bulletinBackground), BlendModeCompat.SRC_ATOP)
                        ld.findDrawableByLayerId(ViewIds.bulletinForegroundLayer).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ResourceStrings.getColor(ColorRes.bulletinForeground), BlendModeCompat.SRC_ATOP)
                    }
            // The counter is compared as text, so "3" selects the unread drawable and only exactly
            // "0" falls through.
            FyiUnreadCounterMgr.getCountWithZero() != "0" -> AppCompatResources
                    .getDrawable(context, DrawableIds.notificationUnread)
                    ?.let { wrapDrawable ->
                        wrapDrawable as? LayerDrawable
                    }
                    ?.also { ld ->
                        ld.findDrawableByLayerId(ViewIds.iconLayer).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP)
                        // The filter captures m_highlightDot and m_tint now, so later setter calls
                        // show only after another update.
                        ld.findDrawableByLayerId(ViewIds.dotLayer).colorFilter = dotColorFilter()
                    }
            else -> AppCompatResources
                    .getDrawable(context, DrawableIds.notification)
                    ?.also { it.setTint(m_tint) }
        }
    }

    /**
     * All three constructors call this to read the drop-touch attribute, wire the click handler,
     * and set the padding, the accessibility description and the themed background.
     */
    private fun initialize(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, AbstractStorage.TwsNotificationButton).run {
            try {
                m_shouldDropTouchEvents = getBoolean(AbstractStorage.TwsNotificationButton_shouldDropTouchEvents, false)
            } finally {
                // Recycling in finally returns the TypedArray even if reading the attribute
                // throws.
                recycle()
            }
        }
        setOnClickListener {
            Logger2.log("NotificationButton click")
            // A false result counts as unhandled. The hub is then opened on the current activity,
            // and nothing opens if there is no current activity.
            if (!NavigationHub.getFyiHub().handleClick()) {
                Logger2.err("NotificationButton was clicked, but INotificationProvider didn't process it. It is unexpected.")
                NavigationHub.getCurrentActivity()?.let {
                    NavigationHub.getFyiHub().open(it, true)
                }
            }
        }

        val padding = BaseUIUtil.dpToPx(8)
        setPadding(padding, padding, padding, padding)
        BaseUIUtil.setContentDescription(this, StringIds.fyiDescription, "FYI_FULL")
        background = AppCompatResources.getDrawable(context, BaseUIUtil.resolveResourceId(context, DimenIds.buttonBackground))
    }

    /**
     * Scales a 0–255 channel to 0–1 for the color matrix; for example, 255 gives 1.0 and 128 gives
     * about 0.502.
     */
    private fun toColorFloat(colorInt: Int) = colorInt.toFloat() / 255

    /**
     * Only stores the flag; the dot color changes at the next updateNotificationButton.
     */
    fun higlightDot(highlight: Boolean) {
        m_highlightDot = highlight
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false consumes no touches, so touches never reach the click listener while
        // dropping is on.
        return if (m_shouldDropTouchEvents) {
            false
        } else super.onTouchEvent(event)
    }

    /**
     * Stores the tint for the next update; the drawable already shown keeps its colors.
     */
    fun setTint(color: Int) {
        m_tint = color
    }

    /**
     * Rebuilds the drawable from the current state; if that yields null, the previous image stays.
     */
    fun updateNotificationButton() {
        getCurrentNotificationButtonDrawable()?.let {
            setImageDrawable(it)
        }
    }
}
