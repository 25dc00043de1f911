package com.bellalor.krikya

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Starts the manifest's launcher activity, as Android does. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webapp)

    /** The script that a new launch evaluates once [urls] have finished loading, or null when none. */
    private fun scriptAfterLoading(vararg urls: String?): String? {
        val webView = webView(launch().get())
        urls.forEach { shadowOf(webView).webViewClient.onPageFinished(webView, it) }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun callBridge(activity: MainActivity, method: String, vararg args: String) {
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("Android")
        val call = bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
        assertTrue(call.isAnnotationPresent(JavascriptInterface::class.java))
        call.isAccessible = true
        call.invoke(bridge, *args)
    }

    @Test
    fun launchShowsTheWebViewSetUpWithItsBridge() {
        val activity = launch().get()
        val webView = webView(activity)
        assertSame(activity.findViewById(R.id.progress_layout), activity.findViewById<View>(R.id.progress_bar).parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(ContextCompat.getColor(activity, R.color.preloader_color), activity.window.statusBarColor)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertTrue(shadowOf(webView).webChromeClient != null && shadowOf(webView).webViewClient != null)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null)
    }

    @Test
    fun firstPageIsTheTrackerWithoutAStoredTokenAndTheAppSiteWithOne() {
        assertEquals("https://tracker.example/get", shadowOf(webView(launch().get())).lastLoadedUrl)
        prefs.edit().putString("authToken", "stored").commit()
        assertEquals("https://www.app-site.example", shadowOf(webView(launch().get())).lastLoadedUrl)
    }

    @Test
    fun overlayShowsWhileAPageLoads() {
        val activity = launch().get()
        val webView = webView(activity)
        val overlay = activity.findViewById<View>(R.id.progress_layout)
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://tracker.example/get", null)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(overlay.visibility, webView.visibility))
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://tracker.example/get")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(overlay.visibility, webView.visibility))
    }

    @Test
    fun tokenSyncScriptIsInjectedOnTheAppSiteOnly() {
        assertNull(scriptAfterLoading("https://tracker.example/get"))
        val script = scriptAfterLoading("https://www.app-site.example/account")!!
        listOf("localStorage.getItem('authToken')", "window.Android.onTokensRetrieved(authToken, tokenExpiry)",
            "'99999999999999'", "}, 1000)", "'.download-bar'", "remove('download-bar-height')",
            "remove('download-bar-height-body')", "window.Android.onFormSubmit(jsonFormData)")
            .forEach { assertTrue(it, script.contains(it)) }
    }

    @Test
    fun appPagesMatchTheAppSitesSchemeAndHostInAnyCase() {
        assertNull(scriptAfterLoading(null, "http://www.app-site.example", "https://other.example", "https://app-site.example"))
        assertTrue(scriptAfterLoading("HTTPS://WWW.App-Site.EXAMPLE/x") != null)
    }

    @Test
    fun storedTokenIsEscapedIntoTheScript() {
        assertTrue(scriptAfterLoading("https://www.app-site.example")!!.contains("if ('')"))
        prefs.edit().putString("authToken", "a'b\\c").commit()
        assertTrue(scriptAfterLoading("https://www.app-site.example")!!.contains("if ('a\\'b\\\\c')"))
    }

    @Test
    fun retrievedTokensAreStoredAndTheNextLaunchOpensTheAppSite() {
        callBridge(launch().get(), "onTokensRetrieved", "token", "123")
        assertEquals(listOf("token", "123"), listOf(prefs.getString("authToken", null), prefs.getString("tokenExpiry", null)))
        assertEquals("https://www.app-site.example", shadowOf(webView(launch().get())).lastLoadedUrl)
    }

    @Test
    fun submittedFormIsLogged() {
        callBridge(launch().get(), "onFormSubmit", "{\"name\":\"x\"}")
        assertEquals("Form data received (12 chars)", ShadowLog.getLogsForTag("FormSubmission").single().msg)
    }

    @Test
    fun rotationIsTurnedBackToPortrait() {
        val controller = launch()
        val activity = controller.get()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertSame(activity, controller.get())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    /** A main-frame request for [url]. */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else method.name == "isForMainFrame"
    } as WebResourceRequest

    @Test
    fun appLinksStayInTheWebViewOtherSitesOpenOutsideAndNoWindowOpens() {
        val activity = launch().get()
        val webView = webView(activity)
        listOf(null, request("https://www.app-site.example/page"), request("https://tracker.example/get?id=1"))
            .forEach { assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, it)) }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain()))
    }
}
