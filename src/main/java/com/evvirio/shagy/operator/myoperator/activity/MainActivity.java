/*
 * Shows the operator dashboard, whose buttons each open another screen, with a notification badge
 * in the action bar and a help panel shown until dismissed. State passes through SharedPrefManager
 * keys: RegPaidStatus decides whether the dashboard is shown at all, HasSeenHelp hides the help
 * panel, NotificationRecd shows the badge, and LoggedIn/UserId are cleared on logout. onResume
 * invalidates the options menu so onCreateOptionsMenu runs again and re-reads the badge flag.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

public class MainActivity extends Activity {
    private Button mBtnEditProfile, mBtnCurrentBooking, mBtnNewBooking, mBtnBookingHistory, mBtnWallet, mBtnTrackUser, mBtnGotIt;
    private LinearLayout mHelpContainer;

    /**
     * Assigned only in onCreateOptionsMenu, so it is unset until the menu has been built.
     */
    private TextView mCounter;
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on each resume re-reads "NotificationRecd", which may have changed
        // while another screen was showing.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This must come before the getBoolean calls that follow.
        SharedPrefManager.getSharedPreferences(this);
        // An operator whose registration is unpaid sees the pending screen in its place.
        if (!SharedPrefManager.getBoolean("RegPaidStatus", false)) {
            startActivity(new Intent(this, PendingRegisterActivity.class));
            finish();
            return;
        }

        init();
        setActionBar();
        setListeners();
        // The help panel stays visible on every launch until "Got it" stores HasSeenHelp as true.
        boolean hasSeenHelp =  SharedPrefManager.getBoolean("HasSeenHelp", false);
        if(hasSeenHelp)
            mHelpContainer.setVisibility(View.GONE);
        else
            mHelpContainer.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The notify item's action view must be a RelativeLayout holding the counter and icon
        // views, or this cast fails.
        RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        SharedPrefManager.getSharedPreferences(this);

        boolean showCounter = SharedPrefManager.getBoolean("NotificationRecd", false);
        // The badge is only made visible here. When the flag is false, it keeps whatever
        // visibility the layout gives it.
        if(showCounter)
            mCounter.setVisibility(View.VISIBLE);


        // A clickable child takes taps on itself, so both the whole action view and its icon get
        // the same handler. Each clears the flag, hides the badge and opens BookingActivity with
        // BookingType 1.
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);


                startActivity(new Intent(MainActivity.this, BookingActivity.class).putExtra("BookingType", 1));
            }
        });

        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);

                startActivity(new Intent(MainActivity.this, BookingActivity.class).putExtra("BookingType", 1));
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Falls through to the final return true and does nothing.
            case R.id.home_menu:
                break;
            case R.id.change_pwd_menu:{
                startActivity(new Intent(this, ChangePwdActivity.class));
                return true;
            }
            case R.id.logout_menu: {
                // Clears the session keys saved at login, opens language selection and finishes
                // every activity in the task, so Back cannot reach the dashboard.
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(this, SelectLangActivity.class));
                finishAffinity();
                return true;
            }

            // The Up arrow closes the dashboard just as Back does.
            case android.R.id.home: {
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.txt_dashboard);
    }

    private void init() {
        mBtnEditProfile = findViewById(R.id.btnEditPro);
        mBtnCurrentBooking = findViewById(R.id.btnCurrentBooking);
        mBtnNewBooking = findViewById(R.id.btnBooking);
        mBtnBookingHistory = findViewById(R.id.btnBookingHistory);
        mBtnWallet = findViewById(R.id.btnwallet);
        mBtnTrackUser = findViewById(R.id.btntrack);
        mHelpContainer = findViewById(R.id.helpContainer);
        mBtnGotIt = findViewById(R.id.btnGotIt);
    }

    private void setListeners() {

        mBtnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, EditProfileActivity.class));
            }
        });

        mBtnCurrentBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CurrentBookingActivity.class));
            }
        });

        mBtnNewBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BookingTypeActivity.class));
            }
        });

        mBtnBookingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ServiceHistoryActivity.class));
            }
        });

        mBtnWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WalletActivity.class));
            }
        });

        mBtnTrackUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MapsActivity.class));
            }
        });

        // Hides the panel now and stores the flag so later onCreate calls keep it hidden.
        mBtnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelpContainer.setVisibility(View.GONE);
                SharedPrefManager.putBoolean("HasSeenHelp", true);
            }
        });
    }


}
