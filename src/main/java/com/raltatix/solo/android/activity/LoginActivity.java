package com.raltatix.solo.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.raltatix.solo.android.fragment.login.LoginWrapperFragment;

/**
 * Hosts the login pages (LoginWrapperFragment) until the user has signed in; HomeActivity starts it
 * on top of itself.
 */
public class LoginActivity extends BaseActivity {

    private LoginWrapperFragment loginWrapperFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginWrapperFragment = (LoginWrapperFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (loginWrapperFragment == null) {
            loginWrapperFragment = new LoginWrapperFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, loginWrapperFragment)
                    .commit();
        }
    }

    /**
     * Facebook's and Google's sign-in results come back to this activity under plain request codes,
     * so they are handed down to the login pages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginWrapperFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!loginWrapperFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Login is done: back to the screen that opened this one.
     */
    public void completedLogin() {
        finish();
    }
}
