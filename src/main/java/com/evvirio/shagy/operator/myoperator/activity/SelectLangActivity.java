/*
 * Lets the user pick English or Spanish, stores the choice and moves on. Each button passes a
 * language code to setLocaleAs, which stores it under "LanguageId", opens MainActivity when the
 * "LoggedIn" preference is true and BaseActivity otherwise, and then closes this screen.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.MyContextWrapper;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import java.util.Locale;

/*
* activity to select language by user. */

public class SelectLangActivity extends AppCompatActivity {

    private Button btnEnglish,btnSpanish;

    //initiates activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_language);
        // Runs before any button can call the SharedPrefManager put and get methods in
        // setLocaleAs.
        SharedPrefManager.getSharedPreferences(this);
        init(); //initiate views
        setListeners();
    }

    //initiate views
    private void init() {
    btnEnglish = findViewById(R.id.btnEnglish);
        btnSpanish = findViewById(R.id.btnSpanish);
    }

    //set listeners to views
    private void setListeners() {
        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocaleAs("en");      //set en for english
            }
        });
        btnSpanish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocaleAs("es");      //set es for spanish
            }
        });

    }

    //set language to define locale
    private void setLocaleAs(String lang) {
        Locale locale=new Locale(lang);
        MyContextWrapper.wrap(this,locale);   //sets supported locale
        SharedPrefManager.putString("LanguageId",lang);     //put language preferences into SharedPreferences
        Intent intent;
        // When no "LoggedIn" value is stored, the default false sends the user to BaseActivity.
        if (SharedPrefManager.getBoolean("LoggedIn",false)){
            intent=new Intent(this, MainActivity.class);
        }else{
            intent=new Intent(this, BaseActivity.class);
        }
        startActivity(intent);
        // Finishing here means going back from the next screen does not return to the language
        // choice.
        finish();
    }

}
