/*
 * Reads the "Titel" and "Text" extras in onCreate, puts the title in the toolbar, shows title and
 * text together in one text view with the title bolded, and makes the toolbar's up arrow act like
 * the back key.
 */
package com.solsarex.trocard_kundenapp.ui.news;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;

/**
 * Shows one news entry, title in bold over its full text, from the extras put by TRONewsActivity.
 */
public class TRONewsDetailActivity extends AppCompatActivity {

    private String titel = "";
    private String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        Intent intent = getIntent();
        titel = intent.getStringExtra("Titel");
        text = intent.getStringExtra("Text");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SpannableString spanString = new SpannableString(titel + "\n\n" + text);
        // The bold span runs from 0 to the title's length, so only the title is bold. For "Neue
        // Partner" it covers 0 to 12, and the two newlines and the body stay plain.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, titel.length(), 0);
        ((TextView) findViewById(R.id.news_detail_text)).setText(spanString);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow returns to the screen underneath instead of starting a new parent screen.
        // Returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

}
