/*
 * Base class for the app's activities. It applies the theme from AppConfig and logs creation and
 * destruction at warning level under the concrete subclass's simple name. Subclasses act as click
 * listeners and supply initData and initViews.
 */
package com.pelledor.alade.activity;

import android.os.Bundle;
import android.view.View;

import android.support.v7.app.AppCompatActivity;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.util.AppLog;

abstract public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate but before a subclass calls setContentView, so the views
        // it inflates get the configured theme.
        setTheme(AppConfig.themeResId);
        AppLog.logWarning("%s onCreate", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logWarning("%s onDestroy", getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract void initData();
    protected abstract void initViews();

}
