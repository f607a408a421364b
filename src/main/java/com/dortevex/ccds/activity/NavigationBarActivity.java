/*
 * Base class for screens whose action bar shows an up arrow that simply finishes the screen. It
 * also offers a helper that runs work on a new thread.
 */
package com.dortevex.ccds.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * 带返回按钮标题栏的基类。
 */
public class NavigationBarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; the screen then just has no
        // up arrow.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call starts a new, unpooled thread. UI updates from the runnable have to be posted back
     * to the main thread.
     */
    public void runOnBackgroundThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
