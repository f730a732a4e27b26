/*
 * Shared base for the app's screens. onCreate sets up helpers for the whole process, lets the
 * subclass inflate its layout, and installs the toolbar and the Up arrow. Every lifecycle step is
 * passed on to AdManager. Subclasses answer the abstract questions about toolbar, parent and
 * colors, and list candidate parent class names, which ParentHelper resolves by reflection for Up
 * navigation.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: lays out the screen through the setContentView() hook, sets up the
 * toolbar and Up navigation, and forwards the lifecycle to AdManager.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Static, so ads are initialized once per process however many activities are created.
     */
    private static boolean adsInitialized;

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    /**
     * Resolves the Up target: the first parent class name that is an activity other than this one.
     */
    public static class ParentHelper {
        public ParentHelper() {
        }

        /**
         * Reachability depends only on whether a parent class resolves; themeName does not affect
         * the answer.
         */
        boolean isReachable(Activity activity, String themeName) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity) {
            // The activity must be a MivorioActivity or this cast fails; names are tried in order
            // and the first match wins.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // A name that does not resolve, names this same class, or is not an Activity
                    // is skipped, and the search goes on to the next name.
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed so that the helper does not hold on to this activity.
        ConnectivityHelper.setContext(getApplicationContext());
        if (!adsInitialized) {
            adsInitialized = true;
            AdManager.initializeAds(getApplicationContext());
        }
        AdManager.onActivityCreated(this);
        // The subclass hook must inflate a layout before the toolbar lookup below; a layout
        // without R.id.toolbar keeps whatever action bar the theme provides.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow appears only when an action bar exists and the subclass says a parent is
        // reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // -1 for both colors tells subclasses that no swatch is available.
        onToolbarSwatchReady(-1, -1);
    }

    /** Called with the toolbar's swatch and text colors; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // inflater and detail are ignored, and the framework default decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent back from the back stack and
            // removes the screens above it; finish then closes this one.
            Intent up = new Intent(this, ParentHelper.getParentClass(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AdManager is told of start and resume after the framework step, and of pause, stop and
        // destroy before it, so ad work always happens while the activity is still active.
        AdManager.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        AdManager.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdManager.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdManager.onActivityDestroyed(this);
        super.onDestroy();
    }
}
