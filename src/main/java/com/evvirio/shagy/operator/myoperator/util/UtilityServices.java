package com.evvirio.shagy.operator.myoperator.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.evvirio.shagy.operator.myoperator.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens. getInstance keeps the context that the toasts and the booking
 * words are taken from, so the static calls need none.
 */
public class UtilityServices {

    private static UtilityServices instance;
    private static Context mContext;

    /**
     * One format both ways: getDateFormatted writes the birth date that getDate reads back.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";

    public static UtilityServices getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new UtilityServices();
        }
        return instance;
    }

    public static void showMsgToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(context, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getDateFormatted(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * The date in millis, or now when it can't be read, so its age is 0 until a date is picked.
     */
    public static long getDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return System.currentTimeMillis();
        }
    }

    /**
     * Whole years from a birth date (month from 0) to today: one less while this year's birthday is
     * still to come.
     */
    public static int getAge(Calendar today, int year, int month, int day) {
        int age = today.get(Calendar.YEAR) - year;
        if (month * 100 + day > today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH))
            age--;
        return age;
    }

    /**
     * The file path of a file or content Uri from the file chooser, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Pesos with '.' between thousands and a '$', e.g. 25000 as $25.000.
     */
    public static String getFormattedPrice(int price) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        return "$" + new DecimalFormat("#,##0", symbols).format(price);
    }

    public static String getFormattedPriceString(String digits) {
        return getFormattedPrice(Integer.parseInt(digits));
    }

    public static String getBookingType(int bookingType) {
        return mContext.getResources().getStringArray(R.array.booking_type)[bookingType];
    }

    public static String getPaymentMode(int paymentMode) {
        return mContext.getResources().getStringArray(R.array.payment_mode)[paymentMode];
    }

    public static String getBookingStatus(int bookingStatus) {
        return mContext.getResources().getStringArray(R.array.booking_status)[bookingStatus];
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
