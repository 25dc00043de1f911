/*
 * Hosts one portrait-locked WebView that opens either the app's site or the tracker address,
 * depending on whether an auth token is already saved in the private "app_prefs" file. onCreate
 * sets up views, settings, clients and the JavaScript bridge before the first load. When a page of
 * the app's site finishes loading, CustomWebViewClient injects a script that reconciles the page's
 * localStorage token with the saved one and reports it back through the bridge named Android.
 * JavaScriptInterface writes what it receives into the same preferences file that
 * loadAppropriateUrl and the injection read, so a later launch goes straight to the app's site.
 */
package com.bellalor.krikya

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Shown only between onPageFinished and the next onPageStarted; while a page loads it is GONE
     * and progressLayout covers the screen.
     */
    private lateinit var webapp: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLayout: FrameLayout
    private val appUrl = "https://www.app-site.example"
    private val trackerUrl = "https://tracker.example/get"
    /**
     * Lazy, so the file is opened on first use after the activity has a context; the name must
     * stay equal to the one JavaScriptInterface writes to, or saved tokens would never be seen
     * here.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Lock the screen orientation to portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        window.statusBarColor = ContextCompat.getColor(this, R.color.preloader_color)

        initializeWebView()
        initializeProgressBar()
        configureWebSettings()
        setWebViewClients()
        // Registered before loadAppropriateUrl, because a WebView exposes an added interface only
        // to pages loaded after the call; reversing these steps would leave the first page without
        // window.Android.
        addJavaScriptInterface()
        loadAppropriateUrl()
    }

    private fun initializeWebView() {
        webapp = findViewById(R.id.webapp)
    }

    private fun initializeProgressBar() {
        progressBar = findViewById(R.id.progress_bar)
        progressLayout = findViewById(R.id.progress_layout)
    }

    private fun configureWebSettings() {
        webapp.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    private fun setWebViewClients() {
        webapp.webChromeClient = CustomWebChromeClient()
        webapp.webViewClient = CustomWebViewClient()
    }

    private fun loadAppropriateUrl() {
        val authToken = getAuthTokenFromPreferences()
        // Only null counts as missing: a stored empty string still selects appUrl.
        val url = if (authToken != null) appUrl else trackerUrl
        webapp.loadUrl(url)
    }

    private fun getAuthTokenFromPreferences(): String? {
        return sharedPreferences.getString("authToken", null)
    }

    private fun addJavaScriptInterface() {
        webapp.addJavascriptInterface(JavaScriptInterface(this), "Android")
    }

    private class CustomWebChromeClient : WebChromeClient() {
        /**
         * Returning false declines every request for a new window, so pop-ups opened by script do
         * not appear.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            return false
        }
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Pages of other sites open outside the app, away from the Android bridge;
            // the app's site, the tracker and frames within a page load here
            val url = request?.url ?: return false
            val tracker = Uri.parse(trackerUrl)
            // Frame loads never leave the WebView; a main-frame link to some other host goes to an
            // external app instead, while the app's host and the tracker's scheme and host stay
            // here.
            if (!request.isForMainFrame || isAppPage(url.toString()) ||
                url.scheme.equals(tracker.scheme, ignoreCase = true) && url.host.equals(tracker.host, ignoreCase = true)) {
                return false
            }
            // runCatching swallows the failure when no app can handle the URL; true is still
            // returned, so the WebView does not load the link itself either way.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Runs for every page start, redirects included; onPageFinished undoes both changes.
            progressLayout.visibility = View.VISIBLE
            webapp.visibility = View.GONE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressLayout.visibility = View.GONE
            webapp.visibility = View.VISIBLE

            // Tracker pages and other hosts never receive the script or the token.
            if (isAppPage(url)) {
                injectJavaScriptToHandleLocalStorage(view)
            }
        }

        /**
         * Compares scheme and host only, ignoring case, path and query; a page on another
         * subdomain does not match, and a null URL or a URL with no host gives false.
         */
        private fun isAppPage(url: String?): Boolean {
            if (url == null) return false
            val page = Uri.parse(url)
            val app = Uri.parse(appUrl)
            return page.scheme.equals(app.scheme, ignoreCase = true) &&
                page.host != null && page.host.equals(app.host, ignoreCase = true)
        }

        private fun injectJavaScriptToHandleLocalStorage(webView: WebView?) {
            // Read again on every finish, so a token saved by the bridge on an earlier page is
            // available to seed this one.
            val authToken = getAuthTokenFromPreferences()
            val jsCode = createJavaScriptCode(authToken)

            // The script's result is ignored, since no callback is passed.
            webView?.evaluateJavascript(jsCode, null)
        }

        private fun createJavaScriptCode(authToken: String?): String {
            // Used whenever a token is stored without an expiry, whether found in the page or
            // seeded from preferences.
            val tokenExpiry = "99999999999999"
            // Escape the stored token for a single-quoted JS literal; a missing token becomes an empty (falsy) string
            val authToken = authToken?.replace("\\", "\\\\")?.replace("'", "\\'")
                ?.replace("\n", "\\n")?.replace("\r", "\\r") ?: ""
            // The script prefers the page's own token: if localStorage has one it is reported to
            // the bridge; otherwise the saved token, when non-empty, is copied into localStorage
            // and reported; otherwise a one-second timer polls localStorage. Every report also
            // hides the download bar and strips its spacing classes. Form submissions send the
            // fields as JSON to onFormSubmit and then run the check again. Example: an empty saved
            // token and an empty localStorage start the timer, and it reports on the first tick
            // after the page stores a token.
            return """
                (function() {
                    function checkLocalStorage() {
                        var authToken = localStorage.getItem('authToken');
                        if (authToken) {
                            var tokenExpiry = localStorage.getItem('tokenExpiry');
                            if (!tokenExpiry) {
                                localStorage.setItem('tokenExpiry', '$tokenExpiry');
                                tokenExpiry = '$tokenExpiry';
                            }
                            window.Android.onTokensRetrieved(authToken, tokenExpiry);
                            hideDownloadBar();
                            removeDownloadBarHeight();
                            removeDownloadBarHeightBody();
                        } else {
                            if ('$authToken') {
                                localStorage.setItem('authToken', '$authToken');
                                localStorage.setItem('tokenExpiry', '$tokenExpiry');
                                window.Android.onTokensRetrieved('$authToken', '$tokenExpiry');
                                hideDownloadBar();
                                removeDownloadBarHeight();
                                removeDownloadBarHeightBody();
                            } else {
                                setInterval(function() {
                                    var authToken = localStorage.getItem('authToken');
                                    var tokenExpiry = localStorage.getItem('tokenExpiry');
                                    if (authToken) {
                                        if (!tokenExpiry) {
                                            localStorage.setItem('tokenExpiry', '$tokenExpiry');
                                            tokenExpiry = '$tokenExpiry';
                                        }
                                        window.Android.onTokensRetrieved(authToken, tokenExpiry);
                                        hideDownloadBar();
                                        removeDownloadBarHeight();
                                        removeDownloadBarHeightBody();
                                    }
                                }, 1000);
                            }
                        }
                    }
                    
                    function hideDownloadBar() {
                        var downloadBar = document.querySelector('.download-bar');
                        if (downloadBar) {
                            downloadBar.style.display = 'none';
                        }
                    }
                    
                    function removeDownloadBarHeight() {
                        var elements = document.querySelectorAll('.download-bar-height');
                        elements.forEach(function(element) {
                            element.classList.remove('download-bar-height');
                        });
                    }

                    function removeDownloadBarHeightBody() {
                        var elements = document.querySelectorAll('.download-bar-height-body');
                        elements.forEach(function(element) {
                            element.classList.remove('download-bar-height-body');
                        });
                    }
                    
                    var forms = document.getElementsByTagName('form');
                    for (var i = 0; i < forms.length; i++) {
                        forms[i].addEventListener('submit', function(event) {
                            var formData = new FormData(event.target);
                            var formObject = {};
                            formData.forEach(function(value, key){
                                formObject[key] = value;
                            });
                            var jsonFormData = JSON.stringify(formObject);
                            window.Android.onFormSubmit(jsonFormData);
                            checkLocalStorage();
                        });
                    }
                    
                    checkLocalStorage();
                })();
            """
        }
    }

    /**
     * Its methods are called from page script through the bridge, on a thread of the WebView
     * rather than the UI thread, so they touch only preferences and the log.
     */
    private class JavaScriptInterface(private val context: Context) {
        private val sharedPreferences: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        @JavascriptInterface
        fun onFormSubmit(formData: String) {
            // Only the length is logged, never the field values.
            Log.d("FormSubmission", "Form data received (${formData.length} chars)")
        }

        @JavascriptInterface
        fun onTokensRetrieved(authToken: String, tokenExpiry: String) {
            // The token itself stays out of the log; only its expiry is printed.
            Log.d("Tokens", "AuthToken received, TokenExpiry: $tokenExpiry")
            // Both keys go in one edit, and apply() writes them in the background without blocking
            // the bridge call.
            sharedPreferences.edit().apply {
                putString("authToken", authToken)
                putString("tokenExpiry", tokenExpiry)
                apply()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A portrait configuration leaves the request untouched; any other orientation asks for
        // portrait again.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Revert to portrait orientation if it changes
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
