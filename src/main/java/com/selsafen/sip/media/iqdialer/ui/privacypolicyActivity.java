/*
 * Shows a privacy policy web page in a WebView with a progress bar. onCreate sets up DOM storage,
 * the page client and zoom, then loads policyUrl. Both client classes are inner classes that use
 * the activity's progressBar field. LoadingWebViewClient shows the bar when a page starts loading
 * and hides it when loading finishes.
 */
package com.selsafen.sip.media.iqdialer.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.app.iqdialer.R;

public class privacypolicyActivity extends AppCompatActivity {
ProgressBar progressBar;
private WebView webView;
private String policyUrl ="https://www.policy-site.example/Privacy";

// Up navigation closes the screen
@Override
public final boolean onSupportNavigateUp() {
    finish();
    return true;
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacypolicy);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.logodark)));

    progressBar= findViewById(R.id.progressBar);
    webView=findViewById(R.id.webView);
    WebSettings webSettings = webView.getSettings();
    webSettings.setDomStorageEnabled(true);
    webView.setWebViewClient(new LoadingWebViewClient());
    webView.loadUrl(policyUrl);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // Pinch zoom is on, and the on-screen zoom buttons stay hidden.
    webView.getSettings().setDisplayZoomControls(false);


}

public class BaseWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads each clicked link in this same WebView, and returning true stops the WebView from
        // handling it a second time.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);


    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
       // Hides the bar as soon as any page finishes, including for subclasses that call super.
       progressBar.setVisibility(View.GONE);
    }

}

final class LoadingWebViewClient extends BaseWebViewClient {

    /**
     * True from a page start until that page finishes; the delayed task reads it on the main
     * thread.
     */
    boolean loading = false;

    /**
     * If a new page started during the one-second delay, loading is true again and the bar stays
     * visible.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (!loading) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, java.lang.String url) {
        super.onPageFinished(view, url);
        loading = false;
        // Hide the progress bar later, unless another page load has started meanwhile
       progressBar.postDelayed(hideProgressTask, 1000L);
    }
}
}
