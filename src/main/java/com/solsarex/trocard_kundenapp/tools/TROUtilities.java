/*
 * Static helpers for the UI. They convert JSON arrays to lists, enable or gray out the refresh
 * menu item, format event dates, and link campaigns and partners in both directions through the
 * reference keys each campaign object carries.
 */
package com.solsarex.trocard_kundenapp.tools;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.ui.partner.PartnerType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public enum TROUtilities {
    ;

    /**
     * Elements that are not objects are dropped, so [{..}, 5, {..}] gives two entries; the array
     * length only presets the capacity.
     */
    public static ArrayList<JSONObject> jsonArrayToList(JSONArray jsonArray) {
        int size = jsonArray.length();
        ArrayList<JSONObject> jsonList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null)
                jsonList.add(jsonObject);
        }
        return jsonList;
    }

    public static void enableRefreshMenuItem(final Menu menu) {
        // A null menu is ignored. Setting the icon resource again replaces the gray-filtered
        // drawable that disableRefreshMenuItem left behind.
        if (menu == null) return;

        MenuItem menuItem = menu.findItem(R.id.action_refresh);
        menuItem.setIcon(R.drawable.ic_action_refresh_dark);
        menuItem.setEnabled(true);
    }

    public static void disableRefreshMenuItem(final Menu menu) {
        if (menu == null) return;

        final MenuItem menuItem = menu.findItem(R.id.action_refresh);
        Drawable refresh = menuItem.getIcon();
        // mutate gives this icon its own state, so the gray filter does not spread to other
        // drawables loaded from the same resource.
        refresh.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        menuItem.setEnabled(false);
        menuItem.setIcon(refresh);
    }

    public static String removeCarriageReturn(String input) {
        // Only carriage returns are removed; line feeds are kept.
        return input.replace("\r", "");
    }

    /**
     * Joins as "<Von> bis <Bis>", or returns Von alone when Bis is empty. Bis is ignored when Von
     * is empty, and a fixed text is returned instead.
     */
    public static String dateString(JSONObject event) {
        String von = event.optString("Von");
        if (!von.isEmpty()) {
            String bis = event.optString("Bis");
            if (!bis.isEmpty()) {
                von += " bis " + bis;
            }
        } else {
            von = "Kein Datum vorhanden";
        }

        return von;
    }

    public static ArrayList<JSONObject> getCampaignsForPartner(PartnerType type, int partnerRef, ArrayList<JSONObject> angebote) {
        ArrayList<JSONObject> partnerAngebote = new ArrayList<>();
        final String REF_KEY;
        // Merchant partners are matched by AkzeptanzstelleRef, and every other type by PartnerRef.
        if (type == PartnerType.Merchant) {
            REF_KEY = "AkzeptanzstelleRef";
        } else {
            REF_KEY = "PartnerRef";
        }

        for (JSONObject angebot : angebote) {
            // A campaign without the key counts as -1, so a partnerRef of -1 matches every such
            // campaign. The input order is kept.
            if (angebot.optInt(REF_KEY, -1) == partnerRef) {
                partnerAngebote.add(angebot);
            }
        }

        return partnerAngebote;
    }

    public static class PartnerCampaignResponse {
        public final JSONObject json;
        public final PartnerType type;

        PartnerCampaignResponse(JSONObject json, PartnerType type) {
            this.json = json;
            this.type = type;
        }
    }

    /**
     * Merchants are searched first, so when both refs match, the merchant wins; a ref of -1 skips
     * its list. If nothing matches, json is null with type Other, so callers must check json
     * before use.
     */
    public static PartnerCampaignResponse getPartnerForCampaign(int akzeptanzstellenRef, int partnerRef, ArrayList<JSONObject> akzeptanzstellen, ArrayList<JSONObject> freizeitpartner) {
        if (akzeptanzstellenRef != -1) {
            for (JSONObject ref : akzeptanzstellen) {
                if (ref.optInt("id", -1) == akzeptanzstellenRef) {
                    return new PartnerCampaignResponse(ref, PartnerType.Merchant);
                }
            }
        }

        if (partnerRef != -1) {
            for (JSONObject ref : freizeitpartner) {
                if (ref.optInt("id", -1) == partnerRef) {
                    return new PartnerCampaignResponse(ref, PartnerType.Other);
                }
            }
        }

        return new PartnerCampaignResponse(null, PartnerType.Other);
    }

}
