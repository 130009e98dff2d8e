/*
 * Gives settings fragments a subscription that is found by key, or created once, and then cached
 * for the fragment's lifetime. The key is built lazily from the class name, a counter read from
 * the fragment arguments or else the activity intent, and a parent key from a host activity that
 * implements ActivityUiHost. onCreate builds a FragmentLogic only when the host activity reports a
 * state valid for init, then makes sure the subscription exists. The lifecycle overrides forward
 * to that FragmentLogic only when it was created.
 */
package atws.activity.config

import android.os.Bundle
import atws.activity.base.ActivityUiHost
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import app.bridge.SubscriptionKeys

/**
 * Base implementation for the fragments which require to have corresponding [BaseSubscription]
 */
abstract class CommonSettingFragmentWithSubscription<T: BaseSubscription> : BaseCommonSettingFragment() {

    private var logic: FragmentLogic? = null

    private var cachedSubscription: T? = null

    private var subscriptionKey: SubscriptionKey? = null

    override fun getSubscription(): BaseSubscription? = this.cachedSubscription

    override fun locateSubscription(): BaseSubscription? {
        return SubscriptionKeys.findSubscription(subscriptionKey())
    }

    /**
     * Override this to have a specific comparison logic for the subscriptions
     */
    open fun createSubscriptionKeyImpl(className: String, parentKey: SubscriptionKey?, i: Int): SubscriptionKey {
        // A counter of -1 means none was found and becomes Int.MAX_VALUE. For example, counter 3
        // gives the key (className, parentKey, 3, NORMAL), while -1 gives (className, parentKey,
        // Int.MAX_VALUE, NORMAL).
        return SubscriptionKey(className, parentKey, i.takeIf { it != -1  } ?: Int.MAX_VALUE, BaseSubscription.ProcessPriority.NORMAL)
    }

    /**
     * Override this to provide a specific subscription for the fragment
     */
    abstract fun createSubscription(subscriptionKey: SubscriptionKey): T

    fun getOrCreateSubscription(): T {
        // Looks for an existing subscription under this fragment's key first, so a recreated
        // fragment with the same key reuses it. A new subscription is created only when none is
        // found.
        return cachedSubscription ?: run {
            val subscription = locateSubscription() ?: createSubscription(subscriptionKey())
            cachedSubscription = subscription as T
            subscription as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isActivityStateValidForInit()) {
            logic = FragmentLogic(this)
        }
        getOrCreateSubscription()
    }

    override fun onDestroy() {
        logic?.detachSubscriptionFromFragment()
        super.onDestroy()
    }

    private fun isActivityStateValidForInit(): Boolean {
        return (activity as? BaseActivity<*>)?.states()?.isValidForInit == true
    }

    override fun onDetach() {
        logic?.onCreateFragment()
        super.onDetach()
    }

    override fun onPause() {
        logic?.onSaveState()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logic?.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        logic?.onFragmentPause()
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        logic?.onFragmentDestroy()
        super.onStop()
    }

    /**
     * Generate unique subscription key for the current fragment.
     * If the the host activity provides [SubscriptionKey], it is used as parent key.
     */
    private fun subscriptionKey(): SubscriptionKey {
        if (subscriptionKey == null) {
            // Fragment arguments take precedence. The activity's intent extra is read only when
            // the arguments lack the counter, and if neither has it the value stays -1.
            var counter = arguments?.getInt("atws.intent.counter", -1) ?: -1
            val parentActivity = activity
            if (parentActivity == null) {
                logger().err(IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: $this"))
            }
            if (counter == -1 && parentActivity != null) {
                counter = parentActivity.intent.getIntExtra("atws.intent.counter", -1)
            }
            // Stored after the first call, so every later locateSubscription and
            // getOrCreateSubscription call on this fragment instance uses the same key.
            subscriptionKey = createSubscriptionKeyImpl(javaClass.name, createActivitySubscriptionKey(), counter)
        }
        return subscriptionKey!!
    }

    private fun createActivitySubscriptionKey(): SubscriptionKey? {
        return (activity as? ActivityUiHost)?.createSubscriptionKey()
    }

}
