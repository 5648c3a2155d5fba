/*
 * Shows a full-screen splash with no title or action bar, then after one second starts
 * SignInActivity for a result, forwarding this intent's action and data. A view intent that
 * arrives through onNewIntent starts sign-in at once. When sign-in returns RESULT_CANCELED, the
 * splash finishes. A result for any request code other than RC_LOGIN is treated as impossible.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Utils;

public class SplashActivity extends BaseActivity {
    private final Handler mainHandler = new Handler();

    private static final int RC_LOGIN = 1000;

    /**
     * Set once sign-in has been started, and kept across recreation so it is started only once.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);

        // Posted on a fresh start, and again on a recreation that came before the launch; the
        // flag is restored, so no later recreation schedules a second launch.
        launched = savedInstanceState != null && savedInstanceState.getBoolean("launched");
        if (!launched) mainHandler.postDelayed(actionLaunchNext, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launched", launched);
    }

    private final Runnable actionLaunchNext = new Runnable() {
        @Override
        public void run() {
            launchLoginActivity();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            setIntent(intent);
            launchLoginActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending launch so a splash closed within the first second does not start
        // sign-in.
        mainHandler.removeCallbacks(actionLaunchNext);

        super.onDestroy();
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);

        if (RESULT_CANCELED == resultCode) {
            finish();
        } else {
            switch (requestCode) {
                case RC_LOGIN:
                    // A sign-in result that was not cancelled leaves the splash open.
                    break;
                default:
                    Utils.throwWtf();
                    break;
            }
        }
    }

    private void launchLoginActivity() {
        launched = true;
        Intent signInIntent = new Intent(SplashActivity.this, SignInActivity.class);
        signInIntent.setAction(getIntent().getAction());
        signInIntent.setData(getIntent().getData());
        startActivityForResult(signInIntent, RC_LOGIN);
    }
}
