/*
 * Shows a static screen telling the operator that the registration payment is still pending. It
 * loads shared preferences and styles the action bar with the app colour and a title, but offers
 * no up navigation.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

public class PendingRegisterActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_reg);
        SharedPrefManager.getSharedPreferences(PendingRegisterActivity.this);

		ActionBar mActionBar = getActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
		mActionBar.setTitle(R.string.txt_reg_payment_pending);
	}

}
