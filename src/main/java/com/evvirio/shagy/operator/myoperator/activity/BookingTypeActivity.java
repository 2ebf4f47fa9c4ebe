/*
 * Lets the user choose public or private bookings, then opens BookingActivity with "BookingType" 0
 * or 1 and closes itself, so Back skips this choice.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

/**
 * To select the type of booking
 */
public class BookingTypeActivity extends Activity {

    private LinearLayout mlPublicBooking, mlPrivateBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_type);

        SharedPrefManager.getSharedPreferences(this);

        // init must run before setListeners, because setListeners uses the layouts that init
        // finds.
        init();
        setListeners();
    }

    /**
     * To access the views
     */
    private void init(){
        mlPublicBooking = findViewById(R.id.layoutPublic);
        mlPrivateBooking = findViewById(R.id.layoutPrivate);
    }

    /**
     * To set all the click listeners
     */
    private void setListeners(){

        // Public booking
        mlPublicBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is also the value BookingActivity falls back to when the extra is missing.
                startActivity(new Intent(BookingTypeActivity.this, BookingActivity.class).putExtra("BookingType", 0));
                finish();
            }
        });

        // Private booking
        mlPrivateBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 is the value BookingDetailsActivity treats as private, which is when it
                // shows the reject button.
                startActivity(new Intent(BookingTypeActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
    }
}
