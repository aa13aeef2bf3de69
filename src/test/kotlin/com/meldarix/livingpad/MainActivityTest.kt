/*
 * Tests MainActivity's WebView setup under Robolectric. It checks that the screen stays on and
 * that only the bundled page may load. It checks that held light sensor readings switch the page
 * theme. It checks that geolocation is granted only to the bundled origin, and only once coarse
 * location permission is held. It checks that page console messages are logged only in debuggable
 * builds. ASSET_URL and webView() are top-level declarations so that LivingPadBridgeTest can share
 * them.
 */
package com.meldarix.livingpad

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import android.webkit.WebView

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

const val ASSET_URL = "https://appassets.androidplatform.net/assets/index.html"

fun Activity.webView(): WebView = findViewById(R.id.living_pad_web_view)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Builds a minimal main-frame GET request, without a gesture, for calling the WebViewClient
    // callbacks directly.
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startKeepsScreenOnAndServesTheBundledPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView()

        assertTrue(
            activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        )
        assertEquals(ASSET_URL, shadowOf(webView).lastLoadedUrl)
        // The client's request interception returns the bundled HTML, which defines the
        // window.LivingPadTheme hook that the theme test relies on.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(ASSET_URL))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("window.LivingPadTheme"))
        assertTrue(shadowOf(webView).getJavascriptInterface("LivingPad") is LivingPadBridge)
    }

    @Test
    fun navigationAllowsOnlyTheBundledPage() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()
        val client = shadowOf(webView).webViewClient

        // false lets the WebView load the asset page itself, while true stops it from loading any
        // other address.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ASSET_URL)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
    }

    @Test
    fun heldLightLevelsChangeThePageTheme() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build()
        shadowOf(sensorManager).addSensor(sensor)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView()
        // Sends one light reading and then advances the main looper by the hold time, so delayed
        // theme changes become due.
        fun lux(value: Float, heldSeconds: Long) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build()
            )
            ShadowLooper.idleMainLooper(heldSeconds, TimeUnit.SECONDS)
        }
        fun theme() = shadowOf(webView).lastEvaluatedJavascript

        // Held darkness before the page loads is only sent once it has loaded.
        lux(5f, 10)
        // Five lux held for ten seconds counts as dark, yet no script has been evaluated before
        // onPageFinished.
        assertNull(theme())
        shadowOf(webView).webViewClient.onPageFinished(webView, ASSET_URL)
        // The theme is applied by evaluating this guarded call, which does nothing when the page
        // has not defined the hook.
        assertEquals("window.LivingPadTheme && window.LivingPadTheme.apply('dark');", theme())

        // A reading between the thresholds, or a pause, cancels a pending change.
        lux(50f, 5)
        lux(20f, 10)
        // This fresh 50 lux reading starts a new hold, and the pause below must cancel it, so ten
        // idle seconds after resume still leave the theme dark.
        lux(50f, 5)
        controller.pause()
        // Pausing unregisters the light listener.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        controller.resume()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(theme().endsWith("apply('dark');"))

        // Nine seconds at 50 lux keep the theme dark. The 60 lux reading that follows does not
        // restart the hold, so one more second makes ten and switches the theme to light.
        lux(50f, 9)
        assertTrue(theme().endsWith("apply('dark');"))
        lux(60f, 1)
        assertTrue(theme().endsWith("apply('light');"))

        controller.pause().destroy()
        // Destroying the activity removes the LivingPad interface from the WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("LivingPad"))
    }

    @Test
    fun geolocationOnlyForTheBundledPageWithPermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chromeClient = shadowOf(activity.webView()).webChromeClient
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // The WebView reports an origin with a trailing slash.
        val appOrigin = "https://appassets.androidplatform.net/"

        chromeClient.onGeolocationPermissionsShowPrompt("https://example.com/", callback)
        assertEquals(listOf("https://example.com/" to false), answers)
        // A foreign origin is refused at once, without any runtime permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)

        chromeClient.onGeolocationPermissionsShowPrompt(appOrigin, callback)
        // The app origin gets no answer until the result of the permission request arrives.
        assertEquals(1, answers.size)
        val requested = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, requested.requestedPermissions.single())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is recorded before the result is delivered, so the activity can answer the
        // pending callback with true.
        activity.onRequestPermissionsResult(
            requested.requestCode,
            requested.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(appOrigin to true, answers.last())

        // Once the permission is held, the page is answered at once.
        chromeClient.onGeolocationPermissionsShowPrompt(appOrigin, callback)
        assertEquals(listOf(false, true, true), answers.map { it.second })
    }

    @Test
    fun consoleMessagesAreLoggedOnlyWhenDebuggable() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chromeClient = shadowOf(activity.webView()).webChromeClient
        val message = ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG)

        // The message counts as handled, with true returned, even when nothing is logged.
        assertTrue(chromeClient.onConsoleMessage(message))
        assertTrue(ShadowLog.getLogsForTag("LivingPadWebView").isEmpty())

        // Setting the debuggable flag at run time affects the next message, so the flag is checked
        // on each call.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        chromeClient.onConsoleMessage(message)
        // The log line has the form level: message (source:line).
        assertEquals("LOG: hello (index.html:3)", ShadowLog.getLogsForTag("LivingPadWebView").single().msg)
    }
}
