/*
 * Hosts a REST-API web app inside a WebView fragment and adapts the WebView to the app: it adds an
 * open-in-browser menu action, collapses repeated back-history entries, shows load progress, sends
 * new-window requests and file picking to the app, and controls camera access. A camera request
 * goes from onPermissionRequest through a system permission check, an optional runtime prompt and
 * a per-origin approval dialog, and ends in acceptPermissionsRequest or denyPermissionsRequest.
 * The pending request waits in permissionRequest along that whole path and is cleared when it is
 * granted or denied. File picking likewise keeps WebView's callback in pathCallback until
 * onActivityResultGuarded answers it, and Gen2WebappProcessor ties these parts together by
 * creating the chrome client.
 */
package atws.activity.melneno.restapiwebapp.am

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.content.ContextCompat

import atws.activity.base.BackPressAction
import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenFragmentActivity
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.app.AppController
import atws.shared.persistent.AppConfig
import atws.shared.util.BaseUIUtil
import atws.shared.util.PermissionsManager
import atws.shared.util.RequestCodes
import atws.shared.web.ActivityWebHost
import atws.shared.web.InjectingWebChromeClient
import atws.shared.web.WebAppParams

import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

import navigation2.AssoAuthenticator

import app.root.UiHelper

import app.resources2.ResourceStrings

import ssoserver.SsoActionBrowserType

import utils.SnackbarHelper

import melneno.WebAppType

open class Gen2WebViewFragment : RestWebAppFragment<Gen2WebViewSubscription>() {
    /**
     * Holds at most one pending WebView permission request; a newer request replaces it, and
     * acceptPermissionsRequest and denyPermissionsRequest clear it.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * Callback from onShowFileChooser, kept until the chooser activity returns its result.
     */
    private var pathCallback: ValueCallback<Array<Uri>>? = null

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, initData: WebAppParams?) =
            Gen2WebViewSubscription(key, initData)

    override fun webappType() = WebAppType.RestApi_JSI

    override fun getWebDrivenLayout() = R.layout.web_driven_layout_horizontal_progress
    override fun backPressActionForLoadedWebApp() = BackPressAction.HISTORY_BACK

    override fun loggerName() = "Gen2WebViewFragment"

    fun webAppInitData(): WebAppParams? = subscription?.getRawInitData()
    /**
     * Returns the subscription's login-screen flag as it stands.
     */
    fun resetEmailVerificationMode(): Boolean = subscription().getLoginScreenEnabled()

    override fun configItemsList() = super.configItemsList().apply {
        // The action is only added when init data exists and allows opening in a browser.
        webAppInitData()?.let { initData ->
            if (initData.canOpenInBrowser()) {
                val runnable = Runnable {
                    // Init data is read again when the action runs, not when the menu is built, so
                    // the current subscription data is used.
                    val params = webAppInitData()?.ssoRequest()
                    if (params != null) {
                        activityIfSafe?.apply {
                            // With an SSO request, the same request is reissued with the external
                            // browser type and this activity is finished, so the web app leaves
                            // the in-app WebView.
                            AssoAuthenticator.openSsoByBrowserType(this, params.newBuilder().setBrowserType(SsoActionBrowserType.EXTERNAL))
                            (this as BaseActivity<*>).moveVideoTaskToFrontIfNeeded()
                            finish()
                        }
                    } else {
                        // Without an SSO request, the login is started from the init data URL with
                        // the flag false.
                        AppController.getInstance().startLoginWithFlag(initData.url(), false)
                    }
                }
                add(PageConfigContext(ResourceStrings.getString(R.string.OPEN_IN_BROWSER), PageConfigContext.PageConfigType.ACTION, runnable, null, "OpenInBrowser"))
            }
        }
    }


    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // A retained fragment keeps permissionRequest and pathCallback across configuration
        // changes, such as a rotation while a system prompt or the chooser is open.
        retainInstance = true
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, intent)
        if (requestCode == RequestCodes.FILE_CHOOSER) {
            // parseResult turns the chooser result into URIs, or null when the pick was cancelled,
            // so WebView gets an answer in both cases.
            pathCallback?.apply { onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent)) }
            // Cleared so that a later result cannot be delivered to a callback that was already
            // answered.
            pathCallback = null
        }
    }

    override fun onCreateDialog(id: Int, savedInstanceState: Bundle?, activity: Activity): Dialog? {
        // 184: dialog asking whether the requesting domain may use the camera
        return if (id == 184) {
            // The dialog can only be built while a request is pending; with none, no dialog is
            // returned.
            val request = permissionRequest
            if (request != null) {
                BaseUIUtil.newAlertDialogBuilder(activity)
                        .setMessage(ResourceStrings.getFormattedString(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_MESSAGE, request.origin.toString()))
                        .setPositiveButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_ALLOW) { _, _ ->
                            permissionRequest?.let { pr ->
                                logger().log("WebView permissions: user allowed camera access for domain ${pr.origin}. Accept WebView video capture request.", true)
                                // Storing the origin lets processDomainCameraPermission grant
                                // later requests from it without showing this dialog again.
                                AppConfig.instance.addDomainCameraPermission(pr.origin.toString())
                                acceptPermissionsRequest(pr, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            }
                        }
                        .setNegativeButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_REJECT) { _, _ ->
                            logger().log("WebView permissions: user rejected camera access for domain ${permissionRequest?.origin}", true)
                            // The click handlers read permissionRequest again when they run, so
                            // they act on whatever request is pending at that moment.
                            denyPermissionsRequest(permissionRequest)
                        }
                        .setOnCancelListener {
                            logger().log("WebView permissions: dialog cancelled. Rejecting camera access for domain ${permissionRequest?.origin}", true)
                            // Cancelling the dialog rejects the request just like the reject
                            // button.
                            denyPermissionsRequest(permissionRequest)
                        }.create()
            } else {
                logger().warning("WebView permissions: Cannot create SharedDialogId.ALLOW_CAMERA_ACCESS_FOR_DOMAIN_DIALOG because PermissionRequest is not in the scope.")
                null
            }
        } else {
            super.onCreateDialog(id, savedInstanceState, activity)
        }
    }

    override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor = Gen2WebappProcessor()

    override fun historyGoBackImpl(webView: WebView): Boolean {
        if (webView.canGoBack()) {
            // For example, with history A, X, X, X and the current entry last (size 4), the loop
            // checks indexes 2 and 1 as X, stops at A, and ends with steps 3. Since 4 > 3, it goes
            // back three times to A.
            val history = webView.copyBackForwardList()
            // Skip preceding history entries with the same original URL as the current one
            var i = history.size - 2
            var steps = 1
            while (i > -1) {
                val item = history.getItemAtIndex(i)
                if (item.originalUrl != history.currentItem?.originalUrl) {
                    break
                }
                i--
                steps++
            }

            // When every entry shares the current original URL, steps equals the history size, so
            // nothing is navigated and false is returned.
            return if (history.size > steps) {
                for (i in 0 until steps) {
                    webView.goBack()
                }
                true
            } else {
                false
            }
        } else {
            return false
        }
    }

    override fun allowToOpenNewWindow() = true
    override fun closeOnNavMenuClick() = true

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        SnackbarHelper.create(ResourceStrings.getString(R.string.CLIENT_PORTAL)).attach(this, view.findViewById(R.id.web_app_container))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        logger().log("WebView permissions: System permission request result received. Permissions: ${Arrays.toString(permissions)}, results: ${Arrays.toString(grantResults)}", true)
        // The external request code is used only for the camera prompt raised by
        // processSystemCameraPermission; other codes go to the base class.
        if (requestCode == PermissionsManager.externalRequestCode) {
            processCameraPermissionRequestResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun processCameraPermissionRequestResult(permissions: Array<out String>, grantResults: IntArray) {
        // Works on the request parked by processSystemCameraPermission; without one, the system
        // result is only logged.
        val request = permissionRequest
        if (request == null) {
            logger().err("WebView permissions: No WebView permission request in the scope!")
            return
        }
        logger().log("WebView permissions: WebView permission request in the scope: ${request.resources?.let { Arrays.toString(it) }}, domain: ${request.origin}", true)
        if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            logger().err("WebView permissions: WebView permission request is not ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}!")
            return
        }
        // Only the CAMERA entry counts, and its grant result sits at the same index as the
        // permission name.
        permissions.forEachIndexed { i, p ->
            if (Manifest.permission.CAMERA == p) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    processDomainCameraPermission()
                } else {
                    logger().warning("WebView permissions: Camera system permission denied. Reject WebView video capture request from domain: ${request.origin}. Reset all domain permissions.")
                    // A system denial wipes every stored per-origin approval before the WebView
                    // request is rejected.
                    AppConfig.instance.clearDomainCameraPermissions()
                    denyPermissionsRequest(request)
                }
                return
            }
        }
        logger().err("WebView permissions: ${Manifest.permission.CAMERA} permission result was not found.")
        // A result that lacks the camera permission is treated as a rejection.
        denyPermissionsRequest(request)
    }

    inner class Gen2WebChromeClient(processor: ActivityWebHost) : InjectingWebChromeClient(processor) {
        var processor = processor
        /**
         * Set while one new-window request is being handled, so further onCreateWindow calls are
         * refused until it is cleared.
         */
        val windowOpenPending = AtomicBoolean()

        override fun getInjections(): List<String> {
            // Replaces window.open so that a relative URL is resolved against the page origin and
            // the absolute URL is passed to the page's $app.handleURLOpen.
            return super.getInjections().toMutableList().apply { add("window.open = function(url) {var absoluteURL = new URL(url, window.location.origin).href;\$app.handleURLOpen(absoluteURL);}") }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            loadingProgressBar()?.apply {
                // The bar stays visible until loading reaches 100 and is then hidden.
                UiHelper.setVisibleOrGone(this, newProgress < 100)
                progress = newProgress
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            logger().log("WebView permissions: web-view requests user permissions: ${request?.let { it.resources?.let { r -> Arrays.toString(r) } }}", true)
            if (request != null) {
                // Only video-capture requests take the camera path; any other resource set is
                // denied straight away.
                if (request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                    processSystemCameraPermission(request)
                    return
                }
                logger().warning("WebView permissions: Not a video capture request. Rejection permission request: ${request.resources?.let { Arrays.toString(it) }}")
                denyPermissionsRequest(request)
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            denyPermissionsRequest(request)
        }

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // Returning true obliges the fragment to answer this callback, which
            // onActivityResultGuarded does after the chooser closes.
            pathCallback = filePathCallback
            launchFileChooser()
            return true
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val context = activity as? Context
            // The checks short-circuit, so the pending flag is only set once the gesture, activity
            // and message checks have passed; returning false lets WebView refuse the new window.
            return if (isUserGesture && context != null && resultMsg != null && !windowOpenPending.getAndSet(true)) {
                val hre = view.hitTestResult
                // With no link target in the hit test, script reads the href of the focused
                // element, and the result string comes to onFailoverUrl.
                if (hre.extra == null) {
                    view.evaluateJavascript("(function() { return document.activeElement.href; })();") { result ->
                        onFailoverUrl(this@Gen2WebViewFragment, this@Gen2WebChromeClient, result)
                    }
                } else {
                    AppController.getInstance().startLogin(hre.extra)
                    // The flag is cleared 350 ms after the login starts, which blocks repeated
                    // taps during that time.
                    Handler(Looper.getMainLooper()).postDelayed({ clearWindowOpenFlag(this@Gen2WebChromeClient) }, 350)
                }
                true
            } else {
                false
            }
        }

        override fun onCloseWindow(window: WebView) {
            activity()?.apply { if (this is WebDrivenFragmentActivity<*>) { finishWebAppActivity() } }
        }

        private fun onFailoverUrl(fragment: Gen2WebViewFragment, client: Gen2WebChromeClient, url: String) {
            var url = url
            // evaluateJavascript gives JSON text, so a missing href arrives as the word null; the
            // flag is cleared at once and nothing opens.
            if (url == "null") {
                clearWindowOpenFlag(client)
                return
            }
            // A JSON string result is wrapped in double quotes, so they are removed before the URL
            // is used.
            if (url.startsWith("\"") && url.endsWith("\"")) {
                url = url.substring(1, url.length - 1)
            }
            fragment.logger().warning(".onCreateWindow failover used to get the URL: $url")
            // The URL is opened on the UI thread, and the flag is cleared later as in the direct
            // branch.
            fragment.runOnUiThread { openFailoverUrl(url, client) }
        }

        private fun openFailoverUrl(url: String, client: Gen2WebChromeClient) {
            AppController.getInstance().startLogin(url)
            Handler(Looper.getMainLooper()).postDelayed({ clearWindowOpenFlagLater(client) }, 350)
        }

        private fun clearWindowOpenFlagLater(client: Gen2WebChromeClient) {
            client.windowOpenPending.set(false)
        }

        private fun clearWindowOpenFlag(client: Gen2WebChromeClient) {
            client.windowOpenPending.set(false)
        }

        fun launchFileChooser() {
            val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type can be picked, and the category keeps the choice to content that can
            // be opened as a stream.
            getContentIntent.type = "*/*"

            activity?.apply {
                // The result comes back under RequestCodes.FILE_CHOOSER to
                // onActivityResultGuarded.
                startActivityForResult(Intent.createChooser(getContentIntent, null), RequestCodes.FILE_CHOOSER);
            }
        }

    }

    private fun processSystemCameraPermission(request: PermissionRequest) {
        // Stored first, because each later step (system prompt result, dialog, grant or deny)
        // reads the request from this field.
        permissionRequest = request

        val activity = activity
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            logger().log("WebView permissions: App already has camera system permission. Checking permission for domain ${request.origin}", true)
            processDomainCameraPermission()
            return
        }
        // Without the system camera permission, all stored per-origin approvals are dropped before
        // the user is asked, so each origin must be approved again.
        AppConfig.instance.clearDomainCameraPermissions()
        requestPermissions(arrayOf(Manifest.permission.CAMERA), PermissionsManager.externalRequestCode)
    }

    private fun processDomainCameraPermission() {
        // Expects processSystemCameraPermission or the permission result to have set
        // permissionRequest.
        if (permissionRequest == null) {
            logger().err("WebView permissions: Cannot process domain camera permission. Request is not in scope.")
        }
        val request = permissionRequest
        if (hasDomainPermission(request!!)) {
            logger().log("WebView permissions: Domain ${request.origin} already has permission to use camera. Accept WebView video capture request.")
            acceptPermissionsRequest(request, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        } else {
            // An origin with no stored approval gets the camera dialog that onCreateDialog builds.
            activity?.showDialog(184)
        }
    }

    private fun hasDomainPermission(request: PermissionRequest): Boolean {
        return AppConfig.instance.isDomainCameraPermitted(request.origin.toString())
    }

    private fun acceptPermissionsRequest(request: PermissionRequest, resource: String) {
        // The field is cleared before granting, so no later dialog or permission result can act on
        // the same request again.
        permissionRequest = null
        request.grant(arrayOf(resource))
    }

    private fun denyPermissionsRequest(request: PermissionRequest?) {
        permissionRequest = null
        // A null request still clears the pending field, which covers the dialog handlers when
        // nothing is pending.
        request?.deny()
    }

    open inner class Gen2WebappProcessor : Gen2BaseWebAppProcessor(this@Gen2WebViewFragment, null, null) {

        override fun getProcessorName() = "Gen2WebappProcessor"

        override fun configureSettings(webView: WebView) {
            super.configureSettings(webView)
            // Pages are always fetched from the network and the cache is never used.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        override fun createWebViewClient() = object : WebAppViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                webAppInitData()?.let { wap ->
                    wap.ssoRequest()?.apply {
                        val isSSOUrl = url
                        // When the init data carries an SSO request, the URL of each finished page
                        // is passed to setSessionId.
                        AppController.getInstance().setSessionId(isSSOUrl)
                    }
                }
            }
        }

        /**
         * The same client is also kept as the processor's injector, so the window.open override is
         * among the injected scripts.
         */
        override fun createWebChromeClient(): WebChromeClient = Gen2WebChromeClient(this).also { injector = it }
    }
}
