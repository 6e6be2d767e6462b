/*
 * Shows one bundled HTML page in a WebView. The integer "key" extra picks the page and the device
 * language picks the Russian or English folder. The toolbar's back arrow closes the screen.
 */
package com.sellevan.pregnancy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class Help extends AppCompatActivity {
    public SharedPreferences sPref;
    public Toolbar toolbar;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.help);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.info));
        Bundle bundle = getIntent().getExtras();
        // getExtras() is null if the activity was started with no extras, which would throw here.
        // A missing "key" reads as 0, which matches no branch, so the WebView stays empty.
        int value = bundle.getInt("key");
        WebView web = (WebView)findViewById(R.id.web);
        // Keys 1 to 5 map to movements, kegel, contraction, mozart and rules. For example, key 3
        // on a non-Russian device loads en/contraction.html. Key 6 loads en/policy.html in both
        // branches.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            if (value==1) {
                web.loadUrl("file:///android_asset/week/ru/movements.html");
            } else if (value==2) {
                web.loadUrl("file:///android_asset/week/ru/kegel.html");
            } else if (value==3) {
                web.loadUrl("file:///android_asset/week/ru/contraction.html");
            } else if (value==4) {
                web.loadUrl("file:///android_asset/week/ru/mozart.html");
            } else if (value==5) {
                web.loadUrl("file:///android_asset/week/ru/rules.html");
            } else if (value==6) {
                web.loadUrl("file:///android_asset/week/en/policy.html");
            }
        } else {
            if (value==1) {
                web.loadUrl("file:///android_asset/week/en/movements.html");
            } else if (value==2) {
                web.loadUrl("file:///android_asset/week/en/kegel.html");
            } else if (value==3) {
                web.loadUrl("file:///android_asset/week/en/contraction.html");
            } else if (value==4) {
                web.loadUrl("file:///android_asset/week/en/mozart.html");
            } else if (value==5) {
                web.loadUrl("file:///android_asset/week/en/rules.html");
            } else if (value==6) {
                web.loadUrl("file:///android_asset/week/en/policy.html");
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow simply finishes this activity, returning to whatever screen started
        // it. Other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                Help.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
