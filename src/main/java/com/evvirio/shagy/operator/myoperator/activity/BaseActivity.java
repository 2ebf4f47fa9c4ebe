/*
 * Landing screen that sends the user to sign-in or registration and shows a help panel until the
 * user dismisses it. onCreate inflates the layout, finds the views in init and attaches the
 * listeners in setListeners. It then shows or hides the help container from the stored
 * "HasSeenHelp" flag. The Got it button hides the panel and saves that flag, so later launches
 * open with the panel hidden.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

/**
 * A base activity having signIn and signUp buttons
 */
public class BaseActivity extends AppCompatActivity {

    private Button btnSignIn, btnSignUp;
    private LinearLayout mHelpContainer;
    private Button mBtnGotIt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        SharedPrefManager.getSharedPreferences(this);

        // init must run before setListeners and before the visibility check below, because both
        // use the view fields that init fills.
        init(); // Access all the views
        setListeners(); // Set all the on click listeners

        if(SharedPrefManager.getBoolean("HasSeenHelp", false)){
            mHelpContainer.setVisibility(View.GONE);
        } else {
            mHelpContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * To access all the views
     */
    private void init(){
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignUp = findViewById(R.id.btnSignUp);
        mHelpContainer = findViewById(R.id.helpContainer);
        mBtnGotIt = findViewById(R.id.btnGotIt);
    }

    /**
     * To set all click listeners
     */
    private void setListeners(){

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                // finish removes this screen from the back stack, so pressing Back on the login
                // screen does not come back here.
                finish();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BaseActivity.this, RegisterActivity.class));
                finish();
            }
        });

        mBtnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelpContainer.setVisibility(View.GONE);
                // The flag is saved only after an explicit tap, so leaving the screen any other
                // way shows the panel again on the next launch.
                SharedPrefManager.putBoolean("HasSeenHelp", true);
            }
        });
    }
}
