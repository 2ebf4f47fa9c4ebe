/*
 * Shows the logged-in user's profile in an editable form and sends changes back to the server.
 * onCreate reads the stored UserId, binds the views and starts GetUser, which fetches the profile
 * in the background; only when that reports Success are the fields filled by setData and the click
 * handlers attached by setListeners. Saving runs validate, builds a JSON body and hands it to
 * UpdateUser, which posts it as multipart together with any ID document picked through chooseFile
 * and onActivityResult. The fields user, msg, idBaseUrl, idLocalPath and age are written by the
 * background tasks, the pickers or the dialogs, and are read later on the UI thread.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.User;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity {

    private EditText mName, mDob, mAddress, mCountry, mState, mCity, mIdFile;
    private TextView mMobileNo, mCounter;
    private ImageView mChooseId;
    private RadioGroup mGender;
    private Button mBtnSave;
    /**
     * msg keeps the last SvcMsg returned by either task; idBaseUrl is the server's basePath,
     * prefixed to the stored ID name to view it remotely; idLocalPath stays null until a file is
     * picked, and once set it replaces the server copy for viewing and is attached on save.
     */
    private String msg = "", userId, idBaseUrl = "", idLocalPath;
    /**
     * Request code that onActivityResult matches to recognise the file picker's reply.
     */
    private static final int RESULT_LOAD_ID = 1;

    /**
     * mCalendar holds the chosen birth date, first taken from the server and then from the picker;
     * mCurrentDate is captured once in onCreate and serves as both the age reference and the
     * picker's upper limit.
     */
    private Calendar mCalendar, mCurrentDate;
    /**
     * Computed in setData and in the picker callback; validate rejects values below 12.
     */
    private int age;
    /**
     * Null until GetUser succeeds, and the listeners that dereference it are attached only after
     * that.
     */
    private User user = null;
    private JSONParser parser;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        mCurrentDate = Calendar.getInstance();
        mCalendar = Calendar.getInstance();
        // Defaults to an empty string when no id is stored; it is sent as manicuristId in both
        // requests.
        userId = SharedPrefManager.getString("UserId", "");

        // Sets up the shared ImageLoader singleton, which initImageLoader later fetches again for
        // remote ID images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        init();
        setActionBar();

        // Without a connection GetUser never runs, so the form stays empty and setListeners is
        // never called.
        if(UtilityServices.checkInternetConnection(this)){
            new GetUser().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The notify item's action view is a RelativeLayout that holds the counter badge and the
        // icon; the badge is shown only while the NotificationRecd flag is set.
        RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        if(SharedPrefManager.getBoolean("NotificationRecd", false)){
            mCounter.setVisibility(View.VISIBLE);
        }
        MenuItem item = menu.findItem(R.id.notify);
        // The action view and its inner icon get the same handler: clear the flag, hide the badge,
        // open BookingActivity with BookingType 1 and close this screen.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(EditProfileActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(EditProfileActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is called first, but its result is ignored; each handled id returns true
        // on its own.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.home_menu:
                finish();
                return true;

            case R.id.change_pwd_menu:
                startActivity(new Intent(this, ChangePwdActivity.class));
                return true;

            // Logging out clears the login flag and UserId, opens language selection and uses
            // finishAffinity to close this activity along with those below it in the task.
            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(this, SelectLangActivity.class));
                finishAffinity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        // Action bar colour is rgb(255, 0, 102).
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.txt_edit_profile);
    }

    private void init(){
        mName = findViewById(R.id.firstName);
        mMobileNo = findViewById(R.id.mob);
        mDob = findViewById(R.id.etDob);
        mAddress = findViewById(R.id.etAddress);
        mCountry = findViewById(R.id.etCountry);
        mState = findViewById(R.id.txtstate);
        mCity = findViewById(R.id.txtcity);
        mIdFile = findViewById(R.id.edtId);
        mChooseId = findViewById(R.id.ivChooseFile);

        mGender = findViewById(R.id.radioGender);
        mBtnSave = findViewById(R.id.btnUpdatePro);
    }

    /**
     * Runs only after a successful GetUser, so user is non-null inside these handlers.
     */
    private void setListeners(){
        mDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalenderDialog();
            }
        });

        mChooseId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();
            }
        });

        mIdFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer is chosen by a substring test on the lowercased name; for example
                // "Scan.PDF" becomes "scan.pdf", matches ".pdf" and goes to showPDF, while a name
                // matching none of the four extensions does nothing.
                String ext = user.getIdName().toLowerCase();
                if(ext.contains(".jpg") || ext.contains(".jpeg") || ext.contains(".png")){
                    showImg(user.getIdName());
                }else if(ext.contains(".pdf")){
                    showPDF(user.getIdName());
                }

            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first and short-circuits, so the connection check happens only
                // for a valid form.
                if (validate() && UtilityServices.checkInternetConnection(EditProfileActivity.this)) {
                    int selectedId = mGender.getCheckedRadioButtonId();
                    RadioButton mRadioButton =  findViewById(selectedId);
                    // The gender sent is the label text of the checked radio button, not a fixed
                    // code.
                    String gender = mRadioButton.getText().toString();

                    JSONObject object = new JSONObject();
                    try {
                        object.put("manicuristId", userId);
                        object.put("mobileNo", mMobileNo.getText().toString().trim());
                        object.put("name", mName.getText().toString());
                        object.put("dob", mDob.getText().toString());
                        object.put("address1", mAddress.getText().toString());
                        object.put("country", mCountry.getText().toString());
                        object.put("state", mState.getText().toString());
                        object.put("city", mCity.getText().toString());
                        object.put("gender", gender);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // params[0] is the JSON body and params[1] the picked file path, which may be
                    // null when no new file was chosen.
                    new UpdateUser().execute(object.toString(), idLocalPath);
                }
            }
        });
    }

    private void setData(){
        if(user != null){
            mName.setText(user.getName());
            // The server's date string is converted to milliseconds so that the picker opens on it
            // and age comes from its year, month and day.
            mCalendar.setTimeInMillis(UtilityServices.getDate(user.getDob()));
            age = UtilityServices.getAge(mCurrentDate, mCalendar.get(Calendar.YEAR),
                    mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            mDob.setText(user.getDob());
            mAddress.setText(user.getAddress1());
            mCountry.setText(user.getCountry());
            mState.setText(user.getState());
            mCity.setText(user.getCity());
            mMobileNo.setText(user.getMobileNo());

            mIdFile.setText(user.getIdName());

            // Both the English and Spanish labels are accepted, ignoring case; any other value
            // leaves the group unchecked.
            if(user.getGender().equalsIgnoreCase("Male") || user.getGender().equalsIgnoreCase("Masculino")){
                mGender.check(R.id.genderMale);
            }else if(user.getGender().equalsIgnoreCase("Female") || user.getGender().equalsIgnoreCase("Femenino")){
                mGender.check(R.id.genderFemale);
            }
        }
    }

    private void showCalenderDialog(){
        // The picker opens on the date currently held in mCalendar.
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);

        DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // DatePicker months are zero-based like Calendar.MONTH, so m is passed straight
                // through.
                age = UtilityServices.getAge(mCurrentDate, y, m, d);
                mCalendar.set(Calendar.YEAR, y);
                mCalendar.set(Calendar.MONTH, m);
                mCalendar.set(Calendar.DAY_OF_MONTH, d);
                mDob.setText(UtilityServices.getDateFormatted(mCalendar.getTimeInMillis()));
            }
        }, year, month, day);
        // Dates after the moment the screen opened cannot be chosen.
        mDatePickerDialog.getDatePicker().setMaxDate(mCurrentDate.getTimeInMillis());
        mDatePickerDialog.setTitle(getString(R.string.sel_dob_txt));
        mDatePickerDialog.show();
    }

    private void chooseFile(){
        String[] mimeTypes = {"image/*", "application/pdf"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        startActivityForResult(intent , RESULT_LOAD_ID);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unrelated results are ignored.
        if (requestCode == RESULT_LOAD_ID && resultCode == RESULT_OK) {

            // The returned content Uri is converted to a file path; a null path leads to the
            // invalid-path toast.
            String path = UtilityServices.getPath(this, data.getData());
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    // Files up to and including 2,621,440 bytes are accepted; one byte more shows
                    // the size toast and keeps the previous selection.
                    if(f.length() <= 2621440){
                        // Storing the path makes showImg and showPDF open this file and lets
                        // UpdateUser attach it.
                        idLocalPath = path;
                        user.setIdName(f.getName());
                        mIdFile.setText(user.getIdName());
                    }else{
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

    private void showPDF(String name){
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        // A locally picked file takes priority; otherwise the URL is basePath followed by the
        // stored document name.
        if(idLocalPath != null){
            mIntent.setDataAndType(Uri.parse("file:///" + idLocalPath), "application/pdf");
        }else {
            mIntent.setDataAndType(Uri.parse(idBaseUrl + name), "application/pdf");
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        try {
            startActivity(mIntent);
        }catch (ActivityNotFoundException e){
            UtilityServices.showMsgToast(getString(R.string.no_app_for_pdf_txt));
            e.printStackTrace();
        }
    }

    private void showImg(String fileName){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View mView = inflater.inflate(R.layout.layout_img, null);
        ImageView imgDP = mView.findViewById(R.id.imgDP);
        builder.setView(mView);
        // A local pick is decoded directly at full size; otherwise the remote image is loaded
        // asynchronously into the same view.
        if(idLocalPath != null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(idLocalPath, options);
            imgDP.setImageBitmap(bitmap);
        }else {
            // Clears both caches and rebuilds options with caching turned off on every call, so a
            // remote image is downloaded again each time it is shown.
            initImageLoader();
            imageLoader.displayImage(idBaseUrl + fileName, imgDP, options);
        }
        AlertDialog mDalog = builder.create();
        mDalog.show();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.progressbar_custom)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .decodingOptions(localOptions)
                .cacheInMemory(false).cacheOnDisk(false).build();
    }

    /**
     * Clears earlier errors, then checks the fields in order; the first failure focuses its field,
     * sets an error and returns false.
     */
    private boolean validate(){
        mName.setError(null);
        mDob.setError(null);
        mDob.clearFocus();
        mAddress.setError(null);
        mIdFile.setError(null);

        if(mName.getText().toString().trim().length() == 0){
            mName.requestFocus();
            mName.setError(getString(R.string.ui_no_name));
            return false;
        }

        if(mDob.getText().toString().trim().length() == 0){
            mDob.requestFocus();
            mDob.setError(getString(R.string.ui_no_dob));
            return false;
        }

        // Uses the stored age, not the text, so 12 passes and 11 fails.
        if(age < 12){
            mDob.requestFocus();
            mDob.setError(getString(R.string.ui_invalid_age));
            UtilityServices.showMsgToast(getString(R.string.ui_invalid_age));
            return false;
        }

        if(mAddress.getText().toString().trim().length() == 0){
            mAddress.requestFocus();
            mAddress.setError(getString(R.string.ui_no_address));
            return false;
        }

        // The ID field is filled either from the server's document name or from a new pick; an
        // empty value blocks saving.
        if(TextUtils.isEmpty(mIdFile.getText().toString().trim())){
            mIdFile.setError(getString(R.string.ui_no_id_file));
            UtilityServices.showMsgToast(getString(R.string.ui_no_id_file));
            return false;
        }
        return true;
    }

    /**
     * Fetches the profile; user is built only on Success, but basePath is read for any status, and
     * a missing key throws JSONException, which makes the result null.
     */
    private class GetUser extends AsyncTask<String, String, String>{
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EditProfileActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues values = new ContentValues();
            values.put("manicuristId", userId);
            // Form value manicuristId is posted; a null response falls through to the server-error
            // toast.
            JSONObject mJsonObject = parser.makeHttpUrlRequest("https://api.example/m/l/getUser", "POST", values);
            if(mJsonObject != null){
                try {
                    String status = mJsonObject.getString("SvcStatus");
                    if("Success".equalsIgnoreCase(status)){
                        JSONObject mObject = mJsonObject.getJSONObject("user");
                        user = new User(userId, mObject.getString("mobileNo"),
                                mObject.getString("name"), mObject.getString("dob"),
                                mObject.getString("gender"), mObject.getString("address1"),
                                mObject.getString("country"), mObject.getString("state"),
                                mObject.getString("city"), mObject.getString("manicuristIdDocName"));
                    }
                    if(mJsonObject.has("SvcMsg")){
                        msg = mJsonObject.getString("SvcMsg");
                    }
                    idBaseUrl = mJsonObject.getString("basePath");
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // Null means no response or a parse failure; a non-Success status shows the server's
            // message instead.
            if(result != null) {
                if("Success".equalsIgnoreCase(result)){
                    // The form is filled before the listeners are attached, so the handlers read
                    // the loaded user.
                    setData();
                    setListeners();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else{
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Sends the edited profile as multipart: a "user" string part with the JSON and, when
     * available, a "file" part.
     */
    private class UpdateUser extends AsyncTask<String, String, String>{
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EditProfileActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            List<Part> list = new ArrayList<>();
            list.add(new StringPart("user", params[0], "UTF-8"));
            try {
                // A null path makes new File throw NullPointerException, which is caught, so the
                // request then carries only the user part.
                File file = new File(params[1]);
                list.add(new FilePart("file", file));
            } catch (FileNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }

            // Posts the parts; only SvcStatus and an optional SvcMsg are read from the reply.
            JSONObject mJsonObject = parser.makeHttpRequestWithMultipart("https://api.example/m/l/updateUser", list);
            if(mJsonObject != null){
                try {
                    String status = mJsonObject.getString("SvcStatus");
                    if(mJsonObject.has("SvcMsg")){
                        msg = mJsonObject.getString("SvcMsg");
                    }
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if(result != null) {
                // Any non-null status shows msg, success or not; if the reply had no SvcMsg, the
                // previous message is shown again.
                UtilityServices.showMsgToast(msg);
            } else{
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }
}
