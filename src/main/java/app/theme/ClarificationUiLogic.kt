/*
 * Shows clarification text from ClarificationCache inside a container view that is hidden until
 * text arrives. requestClarification stores the type, origin, side, order, contract and extra
 * params, then registers one shared waiter with the cache. When the container has its own label,
 * the waiter's onResult writes each result into that label. When it has no label, onResult
 * inflates one item per distinct type instead. Fresh results report completion to listener, and
 * clicking a divider resets a type's cache status and hides the container. Click handling and
 * resendPending reuse the origin, side and contract from the latest request, so a request must
 * come before either does anything.
 */
package app.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import app.clarification.ClarificationCache
import control.Side
import crypto.ContractClarificationOrigin
import app.contracts.ConidExchange
import orders.OrderRule
import orders.TimeInForce
import resources.LayoutIds
import resources.ViewIds
import text.StringUtils
import utils.JsonUtils
import utils.Logger

class ClarificationUiLogic
/**
 * @param containerId pass -1 to use default container.
 */
@JvmOverloads
constructor(
    contentView: View,
    containerId: Int,
    noPadding: Boolean = false,
    clickable: Boolean = true,
    valueChangeListener: ValueChangeListener? = null,
    animate: Boolean = false
) {
    // The hash code in the tag tells apart the log lines of instances that are alive at the same
    // time.
    private val logger = Logger("ContractClarificationUILogic@" + this.hashCode())

    interface ClarificationCallback {
        fun onComplete(complete: Boolean)
    }

    // This is null when contentView lacks the id, and every later use except the noPadding branch
    // checks for that.
    private val container: ViewGroup?
    private val clarificationListener: ClarificationCache.ClarificationWaiter

    // This holds types that were requested and not yet unregistered by resendPending. Duplicates
    // are possible, and the divider click acts on the first entry.
    private val pendingTypes = ArrayList<String>()
    // This records types that already got an inflated item, so a repeated result for the same type
    // adds nothing. reset clears it.
    private val shownTypes = ArrayList<String>()
    private var side: Side = Side.none

    // This stays null until the first request, and while it is null, clicks and resendPending do
    // nothing.
    private var origin: ContractClarificationOrigin? = null
    var listener: ClarificationCallback? = null
    private var order: OrderRule? = null
    private var contract: ConidExchange? = null
    private var extraParams: TimeInForce? = null

    init {
        container =
            if (containerId == -1) contentView.findViewById(ViewIds.clarificationContainer) else contentView.findViewById(
                containerId
            )

        if (container != null) {
            // The container starts hidden, and only a result with text makes it visible.
            container.visibility = View.GONE
        }

        if (noPadding) {
            container!!.setPadding(0, 0, 0, 0)
        }

        // Whether this label exists decides which of onResult's two display paths is used.
        val clarificationLabel =
            if (container != null) container.findViewById(ViewIds.clarificationLabel) as TextView? else null
        val clarificationDivider =
            if (container != null) container.findViewById<View>(ViewIds.clarificationDivider) else null

        clarificationListener = object : ClarificationCache.ClarificationWaiter() {
            override fun onResult(clarificationType: String, s: String?, fromCache: Boolean) {
                logger.debug(
                    "ClarificationListener.onClarification type:" + clarificationType +
                            " text present:" + StringUtils.hasText(s) + " fromCache:" + fromCache +
                            " clarificationLabel present:" + (clarificationLabel != null) +
                            " container present:" + (container != null) +
                            " type is known:" + shownTypes.contains(clarificationType)
                )

                // In this path a result with empty text adds no item and leaves the visibility as
                // it was.
                if (clarificationLabel == null && container != null) {
                    // if multiple requestClarification() have been made and
                    // it is impossible to use the same clarificationLabel,
                    // add new labels to avoid overwriting the old one

                    if (StringUtils.hasText(s) && !shownTypes.contains(clarificationType)) {
                        shownTypes.add(clarificationType)
                        container.visibility = View.VISIBLE
                        val ll =
                            LayoutInflater.from(container.context)
                                .inflate(LayoutIds.clarificationItem, container, false)
                        val label = ll.findViewById<TextView>(ViewIds.clarificationLabel)
                        label?.setText(BaseUIUtil.htmlToSpanned(s), TextView.BufferType.SPANNABLE)
                        val divider = ll.findViewById<View>(ViewIds.clarificationDivider)
                        // listener for the divider should be set
                        divider?.setOnClickListener(createClickListener(clarificationType))
                        container.addView(ll)
                        if (animate) {
                            JsonUtils.flashView(container!!, LayoutIds.clarificationFlash, true)
                        }
                    }
                } else {
                    // With a single label, each result overwrites the previous one, and an empty
                    // result hides the container again.
                    showText(s, clarificationLabel)
                }

                // This fires for every result, cached or fresh and empty or not.
                valueChangeListener?.onClarificationValueChanged(s)

                // Cached results never signal completion. Fresh ones report whether
                // StringUtils.isComplete accepts the text.
                if (!fromCache) {
                    listener?.onComplete(StringUtils.isComplete(s))
                }
            }
        }

        if (clarificationDivider != null) {
            if (clickable) {
                // Only the first pending type is reset, even when several are pending.
                clarificationDivider.setOnClickListener { v ->
                    pendingTypes.firstOrNull()?.let { createClickListener(it).onClick(v) }
                }
            } else {
                clarificationDivider.visibility = View.GONE
            }
        }
    }

    // The type is bound now, but origin, side and contract are read when the click happens, so
    // they come from the latest request.
    fun createClickListener(clarificationType: String): View.OnClickListener {
        return View.OnClickListener {
            origin?.let {
                ClarificationCache.getInstance().resetStatus(
                    clarificationType,
                    it,
                    side,
                    contract
                )
                container?.visibility = View.GONE
                // A reset always reports completion as true.
                listener?.onComplete(true)
            }
        }
    }

    // This unregisters the shared waiter for every pending type using the current origin, side and
    // contract. If origin is null, nothing is removed and pendingTypes is kept.
    fun resendPending() {
        origin?.let {
            for (type in pendingTypes) {
                ClarificationCache.getInstance().removeWaiter(
                    type,
                    it,
                    side,
                    contract,
                    clarificationListener
                )
            }
            pendingTypes.clear()
        }
    }

    /** The logic goes with its screen: as resendPending, its waiters are unregistered. */
    fun destroy() {
        resendPending()
    }

    // This clears the inflated items and shownTypes so the same type can show again. pendingTypes
    // and the registered waiters are left untouched.
    fun reset() {
        hideContainer()
        container?.removeAllViews()
        shownTypes.clear()
    }

    fun hideContainer() {
        container?.visibility = View.GONE
    }

    /** alternative name */
    fun show(clarificationType: String, origin: ContractClarificationOrigin) {
        requestClarification(clarificationType, origin)
    }

    fun requestClarification(
        clarificationType: String,
        origin: ContractClarificationOrigin,
        side: Side = Side.none,
        order: OrderRule? = null,
        contract: ConidExchange? = null,
        extraParams: TimeInForce? = null
    ) {
        // The type is appended on every call, even when it is already pending.
        pendingTypes.add(clarificationType)
        // These overwrite the previous request's values. With two different origins, later clicks
        // and unregistering use only the second one.
        this.origin = origin
        this.side = side
        this.order = order
        this.contract = contract
        this.extraParams = extraParams

        ClarificationCache.getInstance().requestClarification(
            clarificationType,
            origin,
            this.side,
            this.order,
            this.contract,
            this.extraParams,
            clarificationListener
        )
    }

    // Null entries are skipped, and each remaining type is requested with side none and null
    // order, contract and extra params.
    fun showAll(clarificationTypes: List<String?>, origin: ContractClarificationOrigin) {
        for (it in clarificationTypes) {
            it?.let { requestClarification(it, origin) }
        }
    }

    fun showText(s: String?, label: TextView?) {
        if (StringUtils.hasText(s)) {
            container?.visibility = View.VISIBLE
            label?.setText(BaseUIUtil.htmlToSpanned(s), TextView.BufferType.SPANNABLE)
        } else {
            container?.visibility = View.GONE
        }
    }

    interface ValueChangeListener {
        fun onClarificationValueChanged(value: String?)
    }
}
