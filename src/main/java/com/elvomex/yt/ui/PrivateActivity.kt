/*
 * Shows a bundled HTML page from the app's assets in a WebView, with a back icon that finishes the
 * activity.
 */
package com.elvomex.yt.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ralrinor.cameraapi.R

class PrivateActivity : AppCompatActivity() {
    private lateinit var icBack: ImageView
    private lateinit var webview: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private)
        icBack = findViewById(R.id.iv_back)
        webview = findViewById(R.id.webview)
        icBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        webview.loadUrl("file:///android_asset/private.html")
        // Loading the URL into the same view and returning true keeps link navigation inside this
        // WebView rather than handing it to another app.
        webview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                view.loadUrl(url)
                return true
            }
        })
    }

}
