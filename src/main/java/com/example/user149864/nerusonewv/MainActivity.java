/*
 * Hosts a WebView that loads the URL handed over by Login, with JavaScript and zoom enabled. A
 * progress bar covers the page until loading reaches 100. Links open inside the WebView, and
 * reaching any login page clears the stored URL_HASH and closes the activity, so Login's autoLogin
 * finds no URL afterwards. Back steps through WebView history first and otherwise needs two
 * presses within two seconds to exit.
 */
package com.example.user149864.nerusonewv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.nerusconsultoria.nerusonewv.R;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by the first Back press and cleared 2 seconds later by a delayed Handler post.
     */
    Boolean doubleBackToExitPressedOnce = false;
    private SharedPreferences.Editor editor;

    private ViewHolder mViewHolder = new ViewHolder();

    private static class ViewHolder {
        ProgressBar mProgressLoading;
        WebView wvNerusOne;
        /**
         * Fallback page, replaced in initialize whenever the "URL" extra is non-empty.
         */
        String url = "http://portal.example";
        Context mContext;
        SharedPreferences preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mViewHolder.mContext = this;
        mViewHolder.preferences = getApplicationContext().getSharedPreferences("NERUSONEWV", Context.MODE_PRIVATE);

        initialize();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initialize() {
        // Login always puts the "URL" extra; an empty string keeps the default portal address.
        String url = getIntent().getStringExtra("URL");
        if (!url.isEmpty())
            mViewHolder.url = url;

        mViewHolder.wvNerusOne = findViewById(R.id.wvNerusOne);
        mViewHolder.mProgressLoading = findViewById(R.id.progressLoading);

        WebSettings webSettings = mViewHolder.wvNerusOne.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);

        // Each progress update hides the WebView. For example, at 45 the bar is visible and the
        // page hidden, and at 100 the bar is gone and the page is shown.
        mViewHolder.wvNerusOne.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {

                mViewHolder.mProgressLoading.setProgress(progress);
                mViewHolder.wvNerusOne.setVisibility(View.INVISIBLE);

                if (progress >= 100) {
                    mViewHolder.mProgressLoading.setVisibility(View.GONE);
                    mViewHolder.wvNerusOne.setVisibility(View.VISIBLE);

                } else {
                    mViewHolder.mProgressLoading.setVisibility(View.VISIBLE);
                }
            }
        });

        mViewHolder.wvNerusOne.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts on ACTION_UP only, so one press goes back one page. When there is no
                // history it returns false and the key falls through to onBackPressed.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && mViewHolder.wvNerusOne.canGoBack()){
                    mViewHolder.wvNerusOne.goBack();
                    return true;
                } return false;
            }
        });

        mViewHolder.wvNerusOne.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                mViewHolder.wvNerusOne.setVisibility(View.VISIBLE);

                mViewHolder.wvNerusOne.setVisibility(View.INVISIBLE);
                mViewHolder.wvNerusOne.loadUrl(url);

                // The contains check matches every address under the login path, including logout
                // and index. URL_HASH is set to "" before finish so the next start shows the login
                // form.
                if (url.equals("http://sales.example/sales_admin/login/logout") || url.contains("http://sales.example/sales_admin/login") || url.equals("http://sales.example/sales_admin/login/index")){

                    editor = mViewHolder.preferences.edit();
                    editor.putString("URL_HASH", "");
                    editor.apply();

                    finish();
                }
                return true;
            }
        });


        mViewHolder.wvNerusOne.loadUrl(mViewHolder.url);

    }

    @Override
    public void onBackPressed() {
        // A second Back within the 2000 ms window exits; otherwise the toast asks for another
        // press.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Clique novamente em voltar para sair", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
