/*
 * Runs one SSO authentication per page for a web view container and hands the result to it.
 * tryStartAuth starts a task only while authTask is null, or asks the container for read-write
 * access when the session is read-only and the request needs it; resumes and fragment attaches
 * call it, and resetAuth clears the task and retries when not authorized. rwAccessPending, set by
 * that reset, makes the next task authenticate without an activity; otherwise the task needs an
 * activity from the container. The response stays on the task, is dispatched when a container
 * exists and is pushed again when an activity attaches.
 */
package app.sso

import android.app.Activity
import atws.activity.base.ActivityHost
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import control.ConnectionController
import navigation2.AssoAuthenticator
import ssoserver.ServerRequest
import java.util.concurrent.atomic.AtomicBoolean

abstract class SsoAuthBaseFragment(private val ssoAction: ServerRequest, pageInfo: SubscriptionKey) :
    ActivitySubscription(pageInfo) {

    private val rwAccessPending = AtomicBoolean(false)
    /**
     * Set by markRefreshPending and consumed at most once by the next fragment attach, which
     * refreshes the current task if there is one.
     */
    private val refreshPending = AtomicBoolean(false)
    private var authTask: SsoAuthTask? = null

    open fun getWebViewContainer(): Gen2WebViewFragmentContainer<*>? = super.fragment as Gen2WebViewFragmentContainer<*>?

    fun hasNoAuthTask(): Boolean = authTask == null

    fun markRefreshPending() {
        refreshPending.set(true)
    }

    private fun pushDataHolder(dataHolder: WebAppParams?) {
        dataHolder?.let {
            getWebViewContainer()?.updateDataHolder(it)
        }
    }

    fun beginSsoAuth() {
        // also runs performSsoAuth before the assignment, so authTask still holds its old value
        // during that call.
        authTask = SsoAuthTask().also { task ->
            task.performSsoAuth()
        }
    }

    private fun tryStartAuth() {
        if (hasNoAuthTask()) {
            // A read-only session whose request is not allowed in read-only mode asks the container
            // for rw access instead of authenticating.
            val shouldRequestRwAccess = !ssoAction.allowedInReadOnly() && ConnectionController.instance().isReadOnlyMode()
            if (shouldRequestRwAccess) {
                // Cleared so that a later task opens SSO through the activity rather than through
                // startInternalSso.
                rwAccessPending.set(false)
                getWebViewContainer()?.onRwAccessRequired()
            } else {
                beginSsoAuth()
            }
        }
    }

    fun resetAuth() {
        authTask = null
        val notAuthorized = !ConnectionController.instance().isAuthorizedFlag
        // Example: when not authorized, the flag is set and a task starts that uses
        // startInternalSso; when authorized, the flag is cleared and nothing starts until the next
        // resume or attach.
        rwAccessPending.set(notAuthorized)
        if (notAuthorized) {
            tryStartAuth()
        }
    }

    override fun onResumeAuth() {
        tryStartAuth()
    }

    override fun onFragmentAttached(fragment: ActivityHost) {
        super.onFragmentAttached(fragment)
        // Start auth unless a response has already been received.
        if (authTask?.hasAuthResponse() != true) {
            tryStartAuth()
        }
        if (refreshPending.getAndSet(false)) {
            authTask?.refresh()
        }
    }

    override fun onPauseStub() {}

    private inner class SsoAuthTask : AuthTaskBase() {

        private var authResponse: WebAppParams? = null

        override fun onActivityAttached(activity: Activity) {
            pushDataHolder(authResponse)
        }

        private fun createProgressDialog(): ServerRequest = ssoAction.copy().noProgressToast()

        fun hasAuthResponse() = authResponse != null

        fun performSsoAuth() {
            if (rwAccessPending.getAndSet(false)) {
                AssoAuthenticator.startInternalSso(createProgressDialog()) { storeAuthResponse(it) }
            } else {
                val activity = getWebViewContainer()?.getActivityIfSafe()
                if (activity != null) {
                    AssoAuthenticator.openInternalSsoWithListener(activity, createProgressDialog()) { storeAuthResponse(it) }
                } else {
                    logger().err(".performSsoAuth can't start auth. Context missed")
                }
            }
        }

        private fun storeAuthResponse(data: WebAppParams?) {
            // Stored even without a container, so onActivityAttached can push it later.
            authResponse = data
            getWebViewContainer()?.let {
                dispatchResult()
            }
        }
    }
}
