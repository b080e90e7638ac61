package com.mivorio.dev546104.app954432;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: lays out the screen through the setContentView() hook, titles its
 * toolbar, offers Up to its parent screen when that screen is reachable, and loads its ad a
 * moment after it is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;
    static final int NO_SWATCH = -1;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
    }

    /** The toolbar's colours are known; NO_SWATCH when the screen keeps its theme's colours. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Builds the options menu the screen inflated. The base adds no items of its own, so the flag
     * that asks for them changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
