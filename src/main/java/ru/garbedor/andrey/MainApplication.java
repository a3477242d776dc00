/*
 * At startup the version code is read, and the stored language is applied to the application's own
 * resources. A lifecycle callback then reapplies it whenever an activity is created;
 * Activity.onCreate triggers this from its super call. The remaining callbacks do nothing.
 */
package ru.garbedor.andrey;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's version code and applies the chosen language to every screen as it is created,
 * before its layout is inflated.
 */
public class MainApplication extends Application {

    /**
     * Stays 0 when the package lookup fails.
     */
    static int versionCode;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Applied here so that resources fetched through the application context, such as
        // MainActivity's appContext, use the language too.
        LocaleHelper.applyLocale(this, LocaleHelper.getLanguage(this));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Reading the preference each time picks up any language set by
                // LocaleHelper.setLocale since the last screen was created.
                LocaleHelper.applyLocale(activity, LocaleHelper.getLanguage(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
