/*
 * Splash screen shown for three seconds before language selection. onCreate stores a paidStatus
 * extra, if present, as the RegPaidStatus preference. startSchedule then runs a background thread
 * that waits and launches SelectLangActivity. onPause finishes the splash, and the launch check
 * reads that state.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

public class SplashActivity extends AppCompatActivity {

    //keeps activity in running status for 3 sec
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        System.out.println("Alex: Splash Activity Started: OnCreate");
        SharedPrefManager.getSharedPreferences(SplashActivity.this);
        if(getIntent().getExtras()!=null){
            System.out.println("Alex: Splash Activity Started: data load found");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // value stores false; with no such extra the preference is left unchanged.
            String paidStatus = getIntent().getStringExtra("paidStatus");
            if(paidStatus!=null)
                SharedPrefManager.putBoolean("RegPaidStatus", Boolean.parseBoolean(paidStatus));
        }
        startSchedule();
    }

    private void startSchedule()
    {
        Thread t=new Thread(){
            @Override
            public void run()
            {
                try
                {
                    // An interrupt ends the wait early, and the finally block still runs, so the
                    // launch check happens either way.
                    sleep(3000);//3  seconds waiting time
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finally {
                    // Not once the splash is left (onPause finishes it), unless it is only recreated, as on rotation
                    if (!isFinishing() || isChangingConfigurations()) {
                        Intent i=new Intent(SplashActivity.this,SelectLangActivity.class);
                        startActivity(i);
                    }
                }
            }
        };
        t.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onStart() {
        System.out.println("onSplashStart()");
        super.onStart();
    }
}
