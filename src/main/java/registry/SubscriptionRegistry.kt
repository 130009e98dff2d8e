package registry

import java.util.Collections
import java.util.WeakHashMap

/**
 * The live subscriptions of the session, held weakly so that registering keeps none alive.
 */
object SubscriptionRegistry {

    private val subscriptions: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    @JvmStatic
    fun register(subscription: Any) {
        subscriptions.add(subscription)
    }
}
