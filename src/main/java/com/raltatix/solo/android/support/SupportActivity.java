/*
 * Displays FAQ pages bundled in the app's assets in a WebView, choosing the page from an intent
 * extra and defaulting to the index page. The back key and the toolbar up button first step back
 * through the WebView's history and leave the screen only when there is none. A Contact Us button
 * opens ContactUsActivity.
 */
package com.raltatix.solo.android.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.fragment.TitleUpdater;

import timber.log.Timber;

public class SupportActivity extends BaseActivity implements TitleUpdater {

    /**
     * Paths relative to the faqs asset folder; callers pass one in EXTRA_SUPPORT_SELECTED_URL_PATH
     * to open a specific page.
     */
    public static final String EXTRA_MAGNETIC_PATH = "faq/magnetic-interference.html";
    public static final String EXTRA_INCOMPATIBLE_CAMERA_PATH = "faq/go-pro.html";
    public static final String EXTRA_DEFAULT_PATH = "index.html";
    public static final String EXTRA_GPS_PATH = "faq/waiting-for-gps.html";

    public static final String EXTRA_SUPPORT_SELECTED_URL_PATH = "extra_support_selected_url_path";

    private TextView titleView;
    private WebView contents;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        setProgressBarIndeterminateVisibility(true);
        setProgressBarVisibility(true);

        final Context context = getApplicationContext();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.support_title_bar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.toolbar_title);
        updateTitle(R.string.label_support);

        contents = (WebView) findViewById(R.id.support_contents_webview);
        // Setting a WebViewClient keeps link navigation inside this WebView; load errors are only
        // logged.
        contents.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Timber.e("FAQ Website could not be loaded");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });


        Intent createIntent = getIntent();
        // With no intent, no page is loaded.
        if (createIntent != null) {
            String selectedHtml = createIntent.getStringExtra(EXTRA_SUPPORT_SELECTED_URL_PATH);
            if(selectedHtml == null || selectedHtml.isEmpty()) selectedHtml = EXTRA_DEFAULT_PATH;
            contents.loadUrl("file:///android_asset/html/faqs/" + selectedHtml);
        }

        TextView contactUsButton = (TextView) findViewById(R.id.contact_us_button);
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ContactUsActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed(){
        //If the webview can go back, then let the webview do it, else do the normal access
        if(contents.canGoBack()){
            contents.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up goes through onBackPressed, so it also walks back through visited FAQ pages
                // before finishing.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both updateTitle overloads set the centered title and do nothing until onCreate has found
     * the title view.
     */
    @Override
    public void updateTitle(CharSequence newTitle) {
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    @Override
    public void updateTitle(@StringRes int newTitleId) {
        if (titleView != null) {
            titleView.setText(newTitleId);
        }
    }
}
