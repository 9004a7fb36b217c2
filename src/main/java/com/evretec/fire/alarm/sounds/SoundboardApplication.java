/*
 * At process start, before activities and services are created, passes this application to
 * ConnectivityChecker.init so it can later be used without a context.
 */
package com.evretec.fire.alarm.sounds;

import android.app.Application;

/**
 * The app's start: hands the application context to the helpers that answer without one.
 */
public class SoundboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
