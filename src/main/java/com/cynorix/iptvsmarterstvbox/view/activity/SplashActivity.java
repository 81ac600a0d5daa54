/*
 * Routes at launch by the stored user id: a positive id opens the dashboard, while the -1 default
 * opens sign-in; finish keeps this screen off the back stack.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.client.core.data.store.AccountStore;

/** Opens the dashboard for a stored account, else the sign-in. */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, AccountStore.getUserId(this) > 0
                ? DashboardActivity.class : LoginActivity.class));
        finish();
    }
}
