/*
 * Shows the page named by the launching intent's data URI in a WebView with JavaScript enabled,
 * with a progress bar during each page load. Links on web.campus-app.example load inside the
 * WebView, any other link is handed to an outside app, and the back key steps back through WebView
 * history.
 */
package com.mellezo.board;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ViewContentActivity extends AppCompatActivity {

    WebView webView;
    String url;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The intent must carry a data URI; url keeps this first address and does not change as
        // the user moves between pages.
        url = getIntent().getData().toString();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = findViewById(R.id.view_progress_bar);
        webView.setWebViewClient(new ViewWebClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back steps through WebView history only when there is history and the
                    // activity was not opened on the fixed form address; otherwise the key gets
                    // the default handling.
                    if (webView.canGoBack() && !url.equals("https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=sf_link")) {
                        webView.goBack();
                        return true;
                    }
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ViewWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("Host", Uri.parse(url).getHost() + " - URL");
            if ("web.campus-app.example".equals(Uri.parse(url).getHost())) {
                return false;
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (i.resolveActivity(getPackageManager()) != null)
                    startActivity(i);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Paired with onPageStarted, this hides the bar after each page load.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
