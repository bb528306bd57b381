/*
 * Contact menu screen: sets up the centered toolbar title and two buttons, one opening
 * CallSupportActivity and the other LogTicketActivity.
 */
package com.raltatix.solo.android.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.fragment.TitleUpdater;

public class ContactUsActivity extends BaseActivity implements TitleUpdater {

    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us_new);
        // Both click listeners capture the application context to build their launch intents.
        final Context context = getApplicationContext();

        titleView = (TextView) findViewById(R.id.toolbar_title);
        // Runs after titleView is found, since updateTitle ignores calls while it is null.
        updateTitle(R.string.label_contact_us);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar_centered_title);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        // The toolbar's own title is hidden because titleView shows it, and home is shown as up.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final View callSupportButton = findViewById(R.id.support_call_customer_support_button);
        callSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CallSupportActivity.class));
            }
        });

        final View logTicketButton = findViewById(R.id.support_log_ticket_button);
        logTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, LogTicketActivity.class));
            }
        });
    }

    /**
     * Both updateTitle overloads set the centered title, either from text or from a resource id,
     * and do nothing if the layout has no title view.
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
