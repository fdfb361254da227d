/*
 * Static contact-information screen. It joins a fixed title with an address, phone, email and
 * opening-hours block, makes only the title bold, and shows an up arrow that behaves like back.
 */
package com.solsarex.trocard_kundenapp.ui.contact;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;

public class TROContactInfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_info);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("TroCard Kontakt");
        setSupportActionBar(toolbar);

        // Display back arrow
        ActionBar actionBar = this.getSupportActionBar();
        // Guards against a missing action bar before enabling the up arrow.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set text
        String title = "Beispiel Versorgung GmbH";
        // Starts with two line breaks so that a blank line separates the bold title from the
        // details.
        String allText = "\n\n" +
                         "TroCard\n" +
                         "Musterstr. 1\n" +
                         "12345 Beispielstadt\n\n" +
                         "Telefon: 01234 567 890\n\n" +
                         "E-Mail: kontakt@versorgung.example\n\n" +
                         "Öffnungszeiten: montags bis freitags von 7:30 bis 17:30 Uhr";

        // Make the title bold
        SpannableString spannableText = new SpannableString(title + allText);
        // The span covers indices 0 up to, but not including, title.length(), so only the title
        // characters are bold; flags 0 means no special span behaviour.
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);

        // Show text on text view
        TextView textView = findViewById(R.id.contact_info_text);
        textView.setText(spannableText);
    }

    // Overwrite back arrow behaviour
    @Override
    public boolean onSupportNavigateUp()
    {
        // The up arrow acts as back, so it returns to whichever screen opened this one. Returning
        // true marks the navigation as handled.
        this.onBackPressed();
        return true;
    }
}
