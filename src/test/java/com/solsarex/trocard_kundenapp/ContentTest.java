/*
 * Checks the campaigns, news and events lists row by row against CardServer's sample content. It
 * follows taps to the detail screens and compares the texts those screens assemble, including the
 * partner extras handed on from a campaign.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.ui.campaigns.TROCampaignsActivity;
import com.solsarex.trocard_kundenapp.ui.events.TROEventsActivity;
import com.solsarex.trocard_kundenapp.ui.news.TRONewsActivity;
import com.solsarex.trocard_kundenapp.ui.news.TRONewsDetailActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerDetailActivity;

import org.junit.Test;

public class ContentTest extends AppTestBase {

    @Test
    public void campaignsShowTheirPartnerAndTheDetailOpensIt() throws Exception {
        logIn();
        ListView list = start(TROCampaignsActivity.class).findViewById(R.id.campaigns_listView);
        // The partner column shows "?" until the partner's name has been resolved, so the wait
        // also requires row 1 to have its name.
        waitFor(() -> list.getAdapter().getCount() == 2 && !rowText(list, 1, R.id.campaigns_row_text_partner).equals("?"));
        assertEquals("Brötchen-Woche", rowText(list, 0, R.id.campaigns_row_text_title));
        assertEquals("Jedes zehnte Brötchen gratis.", rowText(list, 0, R.id.campaigns_row_text_description));
        assertEquals("01.12. bis 24.12.", rowText(list, 0, R.id.campaigns_row_text_date));
        assertEquals("Bäckerei Korn", rowText(list, 0, R.id.campaigns_row_text_partner));
        assertEquals("Hallenbad Beispielstadt", rowText(list, 1, R.id.campaigns_row_text_partner));

        tapRow(list, 1);
        Activity detail = follow();
        // The detail button becomes visible only once the campaign's partner has loaded.
        waitFor(() -> detail.findViewById(R.id.campaigns_detail_button).getVisibility() == View.VISIBLE);
        assertTrue(text(detail, R.id.campaigns_detail_text).startsWith("Familientag\n20.12.\n\nKinder schwimmen umsonst."));
        assertTrue(text(detail, R.id.campaigns_detail_text).endsWith("Hallenbad Beispielstadt\nBadweg 7\n12346 Beispielstadt"));

        detail.findViewById(R.id.campaigns_detail_button).performClick();
        // Tapping the detail button starts the partner detail screen with the partner's type, id
        // and name as extras.
        Intent partner = nextStarted();
        assertEquals(TROPartnerDetailActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals(1, partner.getIntExtra("type", -1));
        assertEquals(1, partner.getIntExtra("id", -1));
        assertEquals("Hallenbad Beispielstadt", partner.getStringExtra("Name"));
    }

    @Test
    public void newsRowsShowABoldTitleAndOpenTheFullText() throws Exception {
        logIn();
        ListView list = start(TRONewsActivity.class).findViewById(R.id.news_listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.news_row_text);
        // A news row shows the title and the text joined by a space.
        assertEquals("Neue Partner Zwei neue Geschäfte sind dabei.", row.getText().toString());
        Spanned spanned = (Spanned) row.getText();
        // The bold span starts at the first character and ends at 12, the length of "Neue
        // Partner", so only the title is bold.
        assertEquals(12, spanned.getSpanEnd(spanned.getSpans(0, 1, StyleSpan.class)[0]));

        tapRow(list, 0);
        Activity detail = follow();
        assertTrue(detail instanceof TRONewsDetailActivity);
        assertEquals("Neue Partner\n\nAb sofort sammeln Sie auch bei Blumen Rose Punkte.", text(detail, R.id.news_detail_text));
    }

    @Test
    public void eventRowsOpenTheDetailAlsoWithoutTextOrOrganiser() throws Exception {
        logIn();
        ListView list = start(TROEventsActivity.class).findViewById(R.id.events_listView);
        // tapRow waits for the rows first, so the row texts checked next are already loaded.
        tapRow(list, 0);
        assertEquals("Weihnachtsmarkt", rowText(list, 0, R.id.events_row_text_title));
        assertEquals("10.12. bis 23.12.", rowText(list, 0, R.id.events_row_text_date));

        assertEquals("Weihnachtsmarkt\nStadtmarketing\n10.12. bis 23.12.\n\nGlühwein und Musik auf dem Marktplatz.",
                text(follow(), R.id.events_detail_text));

        tapRow(list, 1);
        // This event has no organiser and no text, so empty lines stand where they would be, and
        // the detail still opens.
        assertEquals("Silvesterlauf\n\n31.12.\n\n", text(follow(), R.id.events_detail_text));
    }
}
