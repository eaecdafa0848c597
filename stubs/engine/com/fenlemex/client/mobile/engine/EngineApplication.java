/*
 * Stand-in for the device around the app under Robolectric: the Application of every run and test
 * (robolectric.properties). Each start gets a fresh engine answer table with the scenario loaded,
 * and the device key store provider, which the JDK lacks.
 */
package com.fenlemex.client.mobile.engine;

import android.app.Application;

import com.fenlemex.client.mobile.keystore.DeviceKeyStoreProvider;

public class EngineApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EngineAnswers.reset();
        DeviceKeyStoreProvider.install();
    }
}
