/*
 * Application start-up; it registers an IdleLaunch to receive lifecycle callbacks for the app's
 * activities.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Application;

import tv.mainstream.IdleLaunch;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new IdleLaunch());
    }
}
