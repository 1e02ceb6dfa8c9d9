/*
 * Splash screen: shows the start layout, marks the application's user flow as the app beginning,
 * and after SPLASH_DISPLAY_LENGHT milliseconds opens MtActivity and finishes itself. MainService
 * is started each time the screen resumes.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;

public class StartActivity extends Activity implements IMeeetActivity {

    private final int SPLASH_DISPLAY_LENGHT = 5000; // 延迟5秒

    @Override
    protected void onResume() {
        super.onResume();
        //启动服务
        Intent it = new Intent(this, MainService.class);
        startService(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.start);
        // The Handler is created on the main thread, so the delayed navigation runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartActivity.this, MtActivity.class);
                StartActivity.this.startActivity(intent);
                // Finishing removes the splash screen from the back stack.
                StartActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGHT);

        MeeetApplication application = (MeeetApplication) getApplication();
        application.setUserFlow(application.getApp_begin());
    }

    @Override
    public void init() {
    }

    @Override
    public void refresh(Object... param) {
    }

}
