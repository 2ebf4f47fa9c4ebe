/*
 * Collects a sign-up form, checks it, and sends it with an ID document as a multipart request to a
 * registration endpoint. onCreate binds the views, asks for permission to read external storage
 * and attaches the listeners. The date picker fills the birth date and the age field. The file
 * chooser returns through onActivityResult and fills idLocalPath and the ID field. The register
 * button runs validate, packs the fields into the shared user object and starts the Register task
 * with user and idLocalPath. On success that task saves the returned id and the user JSON, less
 * the password, in shared preferences and opens LoginActivity.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.service.FCMInstanceId;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *registers new manicurist */

public class RegisterActivity extends Activity {

    private EditText mName, mMobileNo, mEmail, mPassword, mConfPassword, mDob, mAddress, mCountry, mState, mCity, mIdFile;
    private TextView mTerms,mCounter;
    /**
     * The register button handler fills this object, and Register.onPostExecute reads it again to
     * store its JSON text, less the password, under "User"; each new click overwrites the keys from
     * an earlier one.
     */
    JSONObject user = new JSONObject();
    private RadioGroup mGender;
    private Button mBtnRegister;
    private Calendar mCalendar, mCurrentDate;
    /**
     * Only the date picker sets this, as the whole years from the chosen date to today, and only
     * validate reads it; it stays 0 until a date is picked.
     */
    private int age;
    private JSONParser parser;
    /**
     * onActivityResult sets idLocalPath only together with the ID field's text, so validate's
     * non-empty check on that field means a path exists when Register runs; fcmId is filled from
     * preferences in Register.doInBackground.
     */
    private String idLocalPath, fcmId;
    /**
     * chooseFile passes this request code to startActivityForResult, and onActivityResult matches
     * it.
     */
    private static final int RESULT_LOAD_ID = 0x1;
    /**
     * Both the direct permission request and the rationale dialog use this code, so both answers
     * arrive in the same case of onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 100;
    private CheckBox checkTerms;

    //initiate activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        UtilityServices.getInstance(this);
        parser=new JSONParser();
        // Both calendars start at now. mCurrentDate stays fixed as the reference for the age and
        // for the picker's latest date. mCalendar keeps the last chosen birth date, so the picker
        // reopens on it.
        mCurrentDate = Calendar.getInstance();
        mCalendar = Calendar.getInstance();
        init();   //initiate views
        // The toast appears only when the permission is already held; otherwise checkPermission
        // has started a request, and onRequestPermissionsResult reports the answer.
        if (checkPermission(RegisterActivity.this)) {
            UtilityServices.showMsgToast(getString(R.string.txt_permission_granted));
        }
        setListeners();     //set listeners to views
    }

    //check permission
    private boolean checkPermission(Context mContext) {
        // Returns true at once when the SDK level is below 23 or the permission is held. Otherwise
        // it starts a request, either directly or through showDialog when the system says a
        // rationale should be shown, and returns false, so false means a request is pending rather
        // than refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) mContext,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_READ_EXTERNAL_STORAGE
                            );
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    //show permission dialog
    public void showDialog(final String msg, final Context context, final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle(getString(R.string.txt_permission_necessary));
        alertBuilder.setMessage(msg + getString(R.string.txt_permission_necessary));
        // Only the positive button starts the request; cancelling the dialog leaves the permission
        // unrequested and shows nothing more.
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat
                        .requestPermissions(
                                (Activity) context,
                                new String[]{permission},
                                REQUEST_READ_EXTERNAL_STORAGE
                        );
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    //on Permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                // an empty result means the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UtilityServices.showMsgToast(getString(R.string.txt_permission_granted));
                } else {
                    UtilityServices.showMsgToast(getString(R.string.txt_photo_permission_required));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //initiate menu in actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    //handle actionbar home navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation starts BaseActivity and finishes this screen, so going back from
                // there does not return to the form.
                startActivity(new Intent(RegisterActivity.this, BaseActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //initiate views
    private void init() {
        mName = findViewById(R.id.firstName);
        mMobileNo = findViewById(R.id.mob);
        mEmail = findViewById(R.id.etMobile);
        mPassword = findViewById(R.id.etPassword);
        mConfPassword = findViewById(R.id.passwordconf);
        mDob = findViewById(R.id.etDob);
        mAddress = findViewById(R.id.etAddress);
        mCountry = findViewById(R.id.etCountry);
        mState = findViewById(R.id.txtstate);
        mCity = findViewById(R.id.txtcity);
        mGender = findViewById(R.id.radioGender);
        mIdFile = findViewById(R.id.edtId);
        checkTerms = findViewById(R.id.cbTerms);
        mTerms = findViewById(R.id.tvTerms);
        mBtnRegister = findViewById(R.id.login);
        ActionBar mActionBar = getActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255,0,102)));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setTitle(R.string.sign_up_txt);
    }

    //set listeners to views
    private void setListeners() {
        mDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalenderDialog();   //show calandar dialog
            }
        });
        mIdFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();   //choose file from the media(like - images, pdf.  etc)
            }
        });
        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsDialog();  //open terms dialog
            }
        });
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connectivity check runs only after the form passes validate; if either
                // fails, the click sends nothing.
                if (validate() && UtilityServices.checkInternetConnection(RegisterActivity.this)) {
                    // The gender sent is the label text of the checked radio button, not its id.
                    RadioButton rdbtn = findViewById(mGender.getCheckedRadioButtonId());
                    String gender = rdbtn.getText().toString();
                    try {
                        // A new record is sent with id 0; doInBackground reads the id to keep from
                        // the response.
                        user.put("manicuristId", 0);
                        user.put("name", mName.getText().toString());
                        user.put("mobileNo", mMobileNo.getText().toString());
                        user.put("email", mEmail.getText().toString());
                        user.put("password", mPassword.getText().toString());
                        user.put("dob", mDob.getText().toString());
                        user.put("address1", mAddress.getText().toString());
                        user.put("country", mCountry.getText().toString());
                        user.put("state", mState.getText().toString());
                        user.put("city", mCity.getText().toString());
                        user.put("gender", gender);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request runs off the main thread, with args[0] as the JSON text and
                    // args[1] as the file path.
                    new Register().execute(user.toString(), idLocalPath);
                }
            }
        });
    }

    //show date picker to select date of birth
    private void showCalenderDialog() {
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int yr, int mnth, int d) {
                age = UtilityServices.getAge(mCurrentDate, yr, mnth, d);
                mCalendar.set(Calendar.YEAR, yr);
                mCalendar.set(Calendar.MONTH, mnth);
                mCalendar.set(Calendar.DAY_OF_MONTH, d);
                mDob.setText(UtilityServices.getDateFormatted(mCalendar.getTimeInMillis()));
            }
        }, year, month, day);
        // Future dates cannot be picked, so age is never negative.
        dialog.getDatePicker().setMaxDate(mCurrentDate.getTimeInMillis());
        dialog.setTitle(getString(R.string.sel_dob_txt));
        dialog.show();
    }

    //Shows file chooser to select file from media gallery
    private void chooseFile() {
        final String[] mimeTypes = {"image/*", "application/pdf"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // From SDK 19 the chooser takes several types through EXTRA_MIME_TYPES, and the base type
        // is widened to any type when more than one is given; here the two types give any type
        // plus an image and PDF filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Check if we're running on KitKat or greater
            if (mimeTypes.length == 1) {
                intent.setType(mimeTypes[0]);
            } else {
                intent.setType("*/*");
            }
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            String mimeTypesStr = "";

            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            mimeTypesStr = mimeTypesStr.substring(0, mimeTypesStr.length() - 1);
            intent.setType(mimeTypesStr);
        }
        startActivityForResult(intent, RESULT_LOAD_ID);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RESULT_LOAD_ID && resultCode == Activity.RESULT_OK) {
            // UtilityServices.getPath turns the content URI into a file path. A null path, a
            // missing file and an oversized file each show their own toast and leave any earlier
            // choice unchanged.
            String path = UtilityServices.getPath(this, intent.getData());
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    // Files of up to 2621440 bytes are accepted; one byte more is rejected.
                    if (file.length() <= 2621440L) {
                        idLocalPath = path;
                        mIdFile.setText(file.getName());
                    } else {
                        UtilityServices.showMsgToast(getString(R.string.ui_invalid_file_size));
                    }
                } else {
                    UtilityServices.showMsgToast(getString(R.string.ui_no_file));
                }
            } else {
                UtilityServices.showMsgToast(getString(R.string.ui_invalid_path));
            }
        }
    }

    //open dilog to view terms
    private void openTermsDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_terms, null);
        WebView wv=dialogView.findViewById(R.id.webView2);
        Button btnClose=dialogView.findViewById(R.id.btnClose);
        final AlertDialog dialog=new AlertDialog.Builder(this, R.style.DialogTheme)
                .setView(dialogView)
                .create();
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();   //dismisses dialog to view terms
            }
        });
        // Blanking the view and clearing its cache before loading means the dialog shows only the
        // terms HTML from the string resource, which is loaded with no base URL.
        wv.loadUrl("about:blank"); //clear previous content
        wv.clearCache(true); //clear cache
        wv.loadDataWithBaseURL(null,getString(R.string.html),"text/html", "utf-8", null);   //loads html in WebView
        dialog.show();
    }

    //register task to register manicurist
    private class Register extends AsyncTask<String, String, String> {
        /**
         * onPreExecute creates this dialog and onPostExecute dismisses it, both on the main
         * thread.
         */
        ProgressDialog dialog = null;
        /**
         * userId is set only on a success reply and msg only when the reply has SvcMsg. Both start
         * empty, so a failure without SvcMsg shows an empty toast.
         */
        String userId="",msg="";

        @Override
        protected void onPreExecute() {
            // Starts FCMInstanceId before the request. doInBackground then reads the "FCMId"
            // preference, which is sent as an empty string if nothing is stored yet.
            startService(new Intent(RegisterActivity.this,FCMInstanceId.class));
            dialog = new ProgressDialog(RegisterActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            SharedPrefManager.getSharedPreferences(getApplicationContext());
            fcmId = SharedPrefManager.getString("FCMId", "");
            String data = "";
            List<Part> params = new ArrayList<>();
            params.add(new StringPart("user", args[0], "UTF-8"));
            params.add(new StringPart("fcmId", fcmId));
            // If FilePart throws FileNotFoundException, the file part is left out and the request
            // still goes out with only the user and fcmId parts.
            try {
                File imgFile = new File(args[1]);
                params.add(new FilePart("file", imgFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            JSONObject jObj = parser.makeHttpRequestWithMultipart("https://api.example/m/l/register", params);
            // The result is the SvcStatus text, or null when there is no reply or the reply lacks
            // SvcStatus. Here the success status is matched ignoring case, and the id is read only
            // then.
            if (jObj != null) {
                try {
                    data = jObj.getString("SvcStatus");
                    if ("Success".equalsIgnoreCase(data)) {
                        userId = jObj.getString("manicuristId");
                    }
                    if (jObj.has("SvcMsg")) {
                        msg = jObj.getString("SvcMsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = null;
                }
            } else {
                data = null;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result != null) {
                // "Success", in any case, stores the id and user, opens LoginActivity and
                // finishes this screen; any other status shows the server message.
                if ("Success".equalsIgnoreCase(result)) {
                    SharedPrefManager.putString("UserId",userId);
                    user.remove("password");
                    SharedPrefManager.putString("User", user.toString());
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    //validation method to validate edit texts
    private boolean validate() {
        // Earlier errors are cleared first, then the fields are checked in order, and only the
        // first failure is marked and focused, so the user fixes one field per press.
        mName.setError(null);
        mMobileNo.setError(null);
        mPassword.setError(null);
        mConfPassword.setError(null);
        mEmail.setError(null);
        mDob.setError(null);
        mDob.clearFocus();
        mAddress.setError(null);
        mIdFile.setError(null);
        if (mName.getText().toString().trim().length() == 0) {
            mName.requestFocus();
            mName.setError(getString(R.string.ui_no_name));
            return false;
        } else if (mMobileNo.getText().toString().trim().length() == 0) {
            mMobileNo.requestFocus();
            mMobileNo.setError(getString(R.string.ui_no_mobile));
            return false;
        } else if (mMobileNo.getText().toString().trim().length() < 10) {
            mMobileNo.requestFocus();
            mMobileNo.setError(getString(R.string.ui_invalid_mobile));
            return false;
        } else if (mPassword.getText().toString().trim().length() == 0) {
            mPassword.requestFocus();
            mPassword.setError(getString(R.string.ui_no_pwd));
            return false;
        } else if (!(mConfPassword.getText().toString().equals(mPassword.getText().toString()))) {
            mConfPassword.requestFocus();
            mConfPassword.setError(getString(R.string.ui_pwd_cpwd_mismatch));
            return false;
        } else if (mEmail.getText().toString().trim().length() == 0) {
            mEmail.requestFocus();
            mEmail.setError(getString(R.string.ui_no_mail));
            return false;
        } else if (!(UtilityServices.isValidEmail(mEmail.getText().toString().trim()))) {
            mEmail.requestFocus();
            mEmail.setError(getString(R.string.ui_invalid_mail));
            return false;
        } else if (mDob.getText().toString().trim().length() == 0) {
            mDob.requestFocus();
            mDob.setError(getString(R.string.ui_no_dob));
            UtilityServices.showMsgToast(getString(R.string.ui_no_dob));
            return false;
        } else if (age < 12) {
            mDob.requestFocus();
            mDob.setError(getString(R.string.ui_invalid_age));
            UtilityServices.showMsgToast(getString(R.string.ui_invalid_age));
            return false;
        } else if (mAddress.getText().toString().trim().length() == 0) {
            mAddress.requestFocus();
            mAddress.setError(getString(R.string.ui_no_address));
            return false;
        } else if (TextUtils.isEmpty(mIdFile.getText().toString().trim())) {
            mIdFile.setError(getString(R.string.ui_no_id_file));
            return false;
        } else if (!checkTerms.isChecked()) {
            UtilityServices.showMsgToast(getResources().getString(R.string.ui_accept_term_toast));
            return false;
        } else {
            return true;
        }
    }
}
