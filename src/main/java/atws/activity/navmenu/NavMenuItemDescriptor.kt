/*
 * Describes one navigation menu entry: its key, title, icon, where it leads (an intent or a
 * fragment class with optional extra data), badge, count, rank, links and action. Equality and
 * hashing use the key alone, so entries are identified by key. The matching methods let the menu
 * find the entry for the screen currently shown. The nested badge types decide the marker text and
 * drawable from live app state each time they are asked.
 */
package atws.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.bridge.ConnectionClient
import app.navigation.NavigationHub
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import cqe.CqeManager
import links.LinksDescriptor
import app.resources2.ResourceStrings
import ssoserver.ServerRequest
import text.StringUtils

/**
 * Every parameter is optional; the tag defaults to the text "NULL" and not to a null value.
 */
open class NavMenuItemDescriptor @JvmOverloads constructor(
    private val key: String? = null,
    private val title: String? = null,
    private val iconRes: Int? = null,
    private val intent: Intent? = null,
    private val badge: Badge? = null,
    private val targetClass: Class<out Any>? = null,
    private val loginSettings: ServerRequest? = null,
    private val tag: String? = "NULL",
    private val count: Int? = null,
    private val extraData: String? = null,
    private val rank: Int? = null,
    private val subtitle: String? = null,
    private val links: LinksDescriptor? = null,
    private val action: Runnable? = null,
    /** The icon of the entry while its screen is shown (null: the normal icon). */
    val selectedIconRes: Int? = null
) {
    fun getTag(): String? = tag

    fun getKey(): String? = key

    fun getBadge(): Badge? = badge

    fun getTargetClass(): Class<out Any>? = targetClass

    fun getExtraData(): String? = extraData

    /**
     * Two entries with the same key are equal even if their titles, intents or icons differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is NavMenuItemDescriptor) return false

        return StringUtils.areEqual(key, other.key)
    }

    fun getAction() = action

    fun getCount(): Int? = count

    fun getLinks(): LinksDescriptor? = links

    /**
     * Uses only the key, to stay consistent with equals; a null key gives 31.
     */
    override fun hashCode(): Int {
        var result = key?.hashCode() ?: 0
        return 31 + result
    }

    fun getSubtitle(): String? = subtitle

    /**
     * Falls back to the key when no title was given.
     */
    fun getDisplayTitle(): String? {
        return title ?: key
    }

    fun getIconRes(): Int? = iconRes

    /**
     * The default delivers the drawable, or null when there is no icon, to the observer once and
     * at once; subclasses may override this.
     */
    open fun loadIconInto(context: Context, observer: Observer<Drawable?>?) {
        observer?.onChanged(getIconRes()?.let { ContextCompat.getDrawable(context, it) })
    }

    fun getIntent(): Intent? = intent

    fun getRank(): Int? = rank

    fun getLoginSettings(): ServerRequest? = loginSettings

    /**
     * For a single-fragment activity, the fragment's class name must equal targetClass. If
     * extraData is set, it must also equal the fragment's extraDataForPersistent value; a missing
     * fragment gives false. Any other activity matches by its class name against the intent's
     * component.
     */
    fun matchesActivity(activity: Activity): Boolean {
        if (activity is BaseSingleFragmentActivity<*>) {
            activity.fragment()?.apply {
                return if (this.javaClass.name == targetClass?.name) {
                    return extraData?.let { it == this.extraDataForPersistent() } ?: true
                } else false
            }
        } else {
            return activity.localClassName == intent?.component?.className
        }
        return false
    }

    /**
     * The same class test as matchesActivity, but ignoring extraData, so any entry for that
     * fragment class matches.
     */
    fun matchesClass(activity: Activity): Boolean {
        if (activity is BaseSingleFragmentActivity<*>) {
            return activity.fragment()?.let { it.javaClass.name == targetClass?.name } ?: false
        } else {
            return activity.localClassName == intent?.component?.className
        }
    }

    interface Badge {
        fun getDrawable(): Drawable? = null

        fun getText(): String?
    }

    /**
     * Shows a yellow dot and a "new" label while the subclass reports the feature as active;
     * markSeen records the key with the new-feature tracker and does nothing when the key is null.
     */
    abstract class BadgeBase(private val key: String?) : Badge {
        private val drawable = ResourceStrings.getDrawable(R.drawable.nav_yellow_dot)

        override fun getDrawable(): Drawable? {
            return drawable
        }

        override fun getText(): String? {
            return if (isActive()) ResourceStrings.getString(R.string.NEW_ALL_CAPS) else null
        }

        abstract fun isActive(): Boolean

        fun getKey(): String? = key

        fun markSeen() {
            key?.apply { ConnectionClient.getInstance2().getNewFeatureTracker().markSeen(this) }
        }
    }

    /**
     * Active while the tracker still reports this descriptor's id as new.
     */
    class DescriptorBadge(descriptorId: String) : BadgeBase(descriptorId) {
        override fun isActive(): Boolean {
            return ConnectionClient.getInstance2().getNewFeatureTracker().isNew(getKey())
        }
    }

    /**
     * The same check as DescriptorBadge, with a fixed key.
     */
    class TradeWorldwideBadge : BadgeBase("TRADE_WORLDWIDE") {
        override fun isActive(): Boolean {
            return ConnectionClient.getInstance2().getNewFeatureTracker().isNew(getKey())
        }
    }

    /**
     * Fetches the drawable on each call; the text is the session's counter, or null when the
     * counter is zero or negative, which hides the number.
     */
    class CounterBadge : Badge {
        override fun getDrawable(): Drawable? {
            return ResourceStrings.getDrawable(R.drawable.nav_counter_red_bg)
        }

        override fun getText(): String? {
            return NavigationHub.getLoginIntents().getSession().getFyiManager().inNutshellFyiCounterHandler().getCounter().takeIf {
                it > 0
            }?.toString()
                ?: null
        }
    }

    /**
     * Has no key, so markSeen has no effect; the badge stays active while the unread count is
     * positive.
     */
    class UnreadBadge : BadgeBase(null) {
        override fun getText(): String? {
            return if (isActive()) CqeManager.getInstance().getState().getCount().toString() else null
        }

        override fun isActive(): Boolean {
            return CqeManager.getInstance().getState().getCount() > 0
        }

    }

}
