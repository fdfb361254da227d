/*
 * Checks the partner list for each type and the partner search, both of which open a detail screen
 * whose text loads asynchronously. detailText polls until a given string appears. names reads the
 * first text of every list row.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerListActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerSearchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PartnerTest extends AppTestBase {

    private static String detailText(Activity detail, String waitForText) throws InterruptedException {
        waitFor(() -> text(detail, R.id.partner_detail_text).contains(waitForText));
        return text(detail, R.id.partner_detail_text);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(rowText(list, i, R.id.partner_list_row_text_1));
        }
        return names;
    }

    @Test
    public void eachTypesListOpensTheDetailWithThatPartnersCampaigns() throws Exception {
        // For each type: name, street, a campaign that must show, a campaign of the other type
        // that must not, and the discount line.
        String[][] expected = {
                {"Bäckerei Korn", "Hauptstr. 1", "Angebot: Brötchen-Woche", "Familientag", "Rabattsatz: 2 %"},
                {"Hallenbad Beispielstadt", "Badweg 7", "Angebot: Familientag", "Brötchen-Woche", "Rabattsatz: 10 %"}};
        for (int type = 0; type < 2; type++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TROPartnerListActivity.class).putExtra("type", type);
            // The list screen selects its partners by the int extra type, 0 or 1.
            ListView list = start(TROPartnerListActivity.class, intent).findViewById(R.id.partner_list_listView);
            tapRow(list, 0);
            assertEquals(expected[type][0], rowText(list, 0, R.id.partner_list_row_text_1));
            assertEquals(expected[type][1], rowText(list, 0, R.id.partner_list_row_text_2));

            String detail = detailText(follow(), expected[type][2]);
            // The detail text starts with the name, a blank line and the street.
            assertTrue(detail.startsWith(expected[type][0] + "\n\n" + expected[type][1]));
            assertTrue(detail.contains(expected[type][4]));
            assertFalse(detail.contains(expected[type][3]));
        }
    }

    @Test
    public void searchFiltersOnNameOrBrancheSortedByNameAndOpensTheDetail() throws Exception {
        TROPartnerSearchActivity activity = start(TROPartnerSearchActivity.class);
        ListView list = activity.findViewById(R.id.partner_search_listView);
        EditText search = activity.findViewById(R.id.partner_search_editText);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The expected order puts Blumen before Bäckerei, which fits comparing by char code ('l'
        // is below 'ä') rather than German alphabetical order.
        assertEquals(Arrays.asList("Blumen Rose", "Bäckerei Korn", "Hallenbad Beispielstadt"), names(list));

        // Upper-case ROSE still matches, so case is ignored. "sport" appears in no name, so it
        // must match on the Branche field.
        search.setText("ROSE");
        assertEquals(Arrays.asList("Blumen Rose"), names(list));
        search.setText("sport");
        assertEquals(Arrays.asList("Hallenbad Beispielstadt"), names(list));

        tapRow(list, 0);
        // a leisure partner opens as type 1, so its campaigns are found by PartnerRef
        detailText(follow(), "Angebot: Familientag");
    }
}
