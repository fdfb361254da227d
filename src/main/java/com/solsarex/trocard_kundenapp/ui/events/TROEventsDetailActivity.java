/*
 * Shows one event passed in through intent extras. The titel extra becomes the toolbar title, and
 * one TextView shows titel, veranstalter, datum and text as a single styled block: the first three
 * lines are centred, the body keeps normal alignment, and only the title is bold.
 */
package com.solsarex.trocard_kundenapp.ui.events;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;

public class TROEventsDetailActivity extends AppCompatActivity {

    /**
     * onCreate replaces these defaults with getStringExtra, which gives null for any extra that is
     * absent.
     */
    private String titel = "";
    private String text = "";
    private String veranstalter = "";
    private String datum = "";

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_detail);

        // Daten aus dem Intent laden ============================================

        Intent intent = getIntent();
        // TROEventsActivity puts every key, "" for a field that the event lacks. showText needs
        // titel and text to be non-null.
        titel = intent.getStringExtra("Titel");
        text = intent.getStringExtra("Text");
        veranstalter = intent.getStringExtra("Veranstalter");
        datum = intent.getStringExtra("Datum");

        // View vorbereiten ======================================================

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // The same title appears again as the bold first line of the text view.
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textView = findViewById(R.id.events_detail_text);
        showText();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void showText() {
        // Each header line ends in a newline, and an extra blank line separates the header from
        // the body text.
        String fullText = titel + "\n" + veranstalter + "\n" + datum + "\n\n" + text;
        SpannableString spanString = new SpannableString(fullText);
        // Only the title is bold.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, titel.length(), 0);
        // The split point is fullText length minus text length. For example, with titel 4 chars,
        // veranstalter 6, datum 10 and text 20, fullText is 44 long, 0–4 is bold, 0–24 is centred
        // and 24–44 is normal.
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, (fullText.length() - text.length()), 0);
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), (fullText.length() - text.length()), fullText.length(), 0);
        textView.setText(spanString);
    }

}
