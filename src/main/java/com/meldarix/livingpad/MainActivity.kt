/*
 * Hosts the bundled web page with the screen kept on and connects it to native code. The page is
 * served from the app's assets through WebViewAssetLoader under a fixed https origin, and
 * navigation away from it is refused. LightThemeController runs between onResume and onPause and
 * hands confirmed themes to applyNativeTheme, which forwards them into the page once it has
 * finished loading. Geolocation is granted only to the asset origin and only with coarse location
 * permission, and the WebView callback waits in pendingGeolocationPermission while the system
 * prompt is open.
 */
package com.meldarix.livingpad

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var alarmPlayer: AlarmPlayer
    private lateinit var lightThemeController: LightThemeController
    /**
     * Set only while a system permission prompt is outstanding, and a newer prompt replaces it.
     */
    private var pendingGeolocationPermission: PendingGeolocationPermission? = null
    /**
     * Set by onPageFinished, and until then theme changes are only stored in latestNativeTheme.
     */
    private var webPageLoaded = false
    private var latestNativeTheme = THEME_LIGHT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        alarmPlayer = AlarmPlayer(this)
        // Confirmed themes come back through applyNativeTheme on the main thread.
        lightThemeController = LightThemeController(this, ::applyNativeTheme)

        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView = findViewById(R.id.living_pad_web_view)
        configureWebView(webView)
        webView.loadUrl(ASSET_URL)
    }

    override fun onDestroy() {
        pendingGeolocationPermission = null
        // The controller is shut down before the WebView is destroyed, and its shutdown removes
        // queued handler tasks, so no delayed theme confirmation can reach evaluateJavascript
        // afterwards.
        lightThemeController.shutdown()
        alarmPlayer.shutdown()
        webView.removeJavascriptInterface(BRIDGE_NAME)
        webView.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        lightThemeController.start()
    }

    override fun onPause() {
        lightThemeController.stop()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) return

        // The outcome is read from hasLocationPermission, not from grantResults, and retain false
        // makes the WebView ask again on its next geolocation request.
        pendingGeolocationPermission?.let { pending ->
            pending.callback.invoke(
                pending.origin,
                hasLocationPermission(),
                false
            )
        }
        pendingGeolocationPermission = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content access are off because every page comes through the asset loader's
            // https origin.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setGeolocationEnabled(true)
            setSupportMultipleWindows(false)
            safeBrowsingEnabled = true
        }

        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                if (isDebuggable()) {
                    Log.d(
                        LOG_TAG,
                        "${consoleMessage.messageLevel()}: " +
                            "${consoleMessage.message()} " +
                            "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                    )
                }

                // Returning true marks the message as handled, so in release builds it is not
                // logged anywhere.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Only the bundled page may use geolocation. The WebView may end the origin with '/'.
                if (origin.removeSuffix("/") != APP_ASSET_ORIGIN) {
                    callback.invoke(origin, false, false)
                    return
                }

                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false)
                    return
                }

                pendingGeolocationPermission = PendingGeolocationPermission(
                    origin = origin,
                    callback = callback
                )

                // The answer arrives in onRequestPermissionsResult under this request code.
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            }
        }

        view.webViewClient = object : WebViewClient() {
            // WebViewAssetLoader serves /assets/ paths on the asset origin from the APK and
            // returns null for anything else, which lets the WebView load that request itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Only the bundled page counts as loaded, and the latest theme is then pushed so
                // that a change confirmed before the load still reaches the page.
                if (url == ASSET_URL) {
                    webPageLoaded = true
                    publishNativeTheme()
                }
            }

            // Block navigation to anything other than the bundled page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = request.url.toString() != ASSET_URL

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (isDebuggable()) {
                    Log.e(
                        LOG_TAG,
                        "WebView load error ${error.errorCode}: " +
                            "${error.description} (${request.url})"
                    )
                }
            }
        }

        // The bridge appears as window.LivingPad in the page, and it shares this activity's
        // alarmPlayer, which onDestroy shuts down.
        view.addJavascriptInterface(
            LivingPadBridge(AlarmSettingsRepository(this), alarmPlayer),
            BRIDGE_NAME
        )
    }

    private fun hasLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun isDebuggable(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private fun applyNativeTheme(theme: String) {
        latestNativeTheme = theme
        publishNativeTheme()
    }

    private fun publishNativeTheme() {
        if (!webPageLoaded) return

        // The theme is inserted as a quoted string literal, and the existence check skips the call
        // when the page defines no LivingPadTheme.
        webView.evaluateJavascript(
            "window.LivingPadTheme && window.LivingPadTheme.apply('$latestNativeTheme');",
            null
        )
    }

    private data class PendingGeolocationPermission(
        val origin: String,
        val callback: GeolocationPermissions.Callback
    )

    private companion object {
        const val LOCATION_PERMISSION_REQUEST_CODE = 101
        const val APP_ASSET_ORIGIN = "https://appassets.androidplatform.net"
        /**
         * onPageFinished and shouldOverrideUrlLoading compare URLs against this exact string.
         */
        const val ASSET_URL = "$APP_ASSET_ORIGIN/assets/index.html"
        const val BRIDGE_NAME = "LivingPad"
        const val LOG_TAG = "LivingPadWebView"
        /**
         * Matches the controller's initial applied theme, so the page gets light until a dark
         * reading is confirmed.
         */
        const val THEME_LIGHT = "light"
    }
}
