/*
 * Routes a tapped push notification to the right screen and then closes itself. Users who are not
 * logged in go to the language screen in a cleared task; a GO_TO_ACTIVITY of "ACTIVITY_WALLET"
 * opens the wallet, and anything else is read as a JSON booking and opens its details. The options
 * menu offers a notification badge, password change, home and logout, using the shared
 * "NotificationRecd", "LoggedIn" and "UserId" preference keys.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.Booking;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandlerActivity extends Activity {

	Intent intent = null;
	private TextView mCounter;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The notify item uses a custom action view, so its clicks go to listeners set below
		// rather than to onOptionsItemSelected.
		RelativeLayout mCounterLayout = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
		mCounter = mCounterLayout.findViewById(R.id.counter);
		SharedPrefManager.getSharedPreferences(this);
		// The red counter shows while a notification is marked as unseen; both click handlers
		// clear the flag and hide it.
		if(SharedPrefManager.getBoolean("NotificationRecd", false))
			mCounter.setVisibility(View.VISIBLE);
		menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				// BookingType 1 is passed only from the action view; the icon's listener below
				// opens BookingActivity with no extra.
				startActivity(new Intent(NotificationHandlerActivity.this, BookingActivity.class).putExtra("BookingType", 1));
				finish();
			}
		});
		View imageView = mCounterLayout.findViewById(R.id.icon_notification);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(NotificationHandlerActivity.this, BookingActivity.class));
				finish();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.change_pwd_menu:
				startActivity(new Intent(this, ChangePwdActivity.class));
				return true;
			case R.id.home_menu:
				finish();
				return true;
			case R.id.logout_menu:
				// Logging out clears the login flag and user id before showing the language
				// screen.
				SharedPrefManager.putBoolean("LoggedIn", false);
				SharedPrefManager.putString("UserId", "");
				startActivity(new Intent(this, SelectLangActivity.class));
				// finishAffinity closes every activity of this task, so Back cannot return to a
				// logged-in screen.
				finishAffinity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("oncreate NotificationHandlerActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif);
		setActionBar();
		// Preferences must be loaded before userLoggedIn reads them.
		SharedPrefManager.getSharedPreferences(NotificationHandlerActivity.this);
		System.out.println("userLoggedIn(): "+userLoggedIn());
		if (!this.userLoggedIn()) {
			System.out.println("SelectLang");
			intent = new Intent(this, SelectLangActivity.class);
			// NEW_TASK together with CLEAR_TASK drops the existing back stack, so the language
			// screen becomes the only activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		else {
			Intent notificationIntent = getIntent();
			String clickAction = notificationIntent.getStringExtra("GO_TO_ACTIVITY");
			System.out.println("clickAction: "+clickAction);
			if("ACTIVITY_WALLET".equals(clickAction)) {
				System.out.println("Wallet");
				intent = new Intent(this, WalletActivity.class);
				// CLEAR_TOP reuses a wallet screen already in the stack and closes the ones above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			else {
				System.out.println("Private Booking");
				JSONObject jsonObject;
				try {
					// The extra is turned into text and parsed as JSON; a missing extra becomes
					// "null", which fails to parse, so intent stays null.
					jsonObject = new JSONObject(String.valueOf(notificationIntent.getExtras().getSerializable("Booking")));
					Booking bookingDetails = new Booking(jsonObject.getInt("bookingType"), jsonObject.getString("bookingNo"), jsonObject.getString("servicesNames"), jsonObject.getString("bookingDt"), jsonObject.getString("bookingTm"),
						jsonObject.getString("expDelTm"), jsonObject.getInt("totalValue"), jsonObject.getInt("paymentMode"), jsonObject.getInt("bookingStatus"), jsonObject.getString("userId"), jsonObject.getString("usrNm"),
						jsonObject.getString("usrMobileNo"), jsonObject.getString("usrAddress"), jsonObject.getString("usrCity"), jsonObject.getString("usrState"));

					intent = new Intent(NotificationHandlerActivity.this, BookingDetailsActivity.class).putExtra("Booking",bookingDetails);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// After a parse failure nothing is started and the activity just finishes.
			if (intent != null)
				startActivity(intent);
			finish();
		}

	}

	private void setActionBar() {
		ActionBar mActionBar = getActionBar();
		if(mActionBar != null) {
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.txt_notification);
		}
	}

	private boolean userLoggedIn() {
		return SharedPrefManager.getBoolean("LoggedIn", false);
	}
}
