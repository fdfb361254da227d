/*
 * Checks the card and account screens against CardServer's sample card. It covers the points
 * formatting, the timestamp pattern, the number encoded in the QR code, the cache read when
 * AppJustStarted is false, the menu refresh that asks the server again, and the account's
 * transaction rows.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solsarex.trocard_kundenapp.ui.account.TROAccountActivity;
import com.solsarex.trocard_kundenapp.ui.card.TROCardActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CardAndAccountTest extends AppTestBase {

    /**
     * Waits until the points text no longer shows the "?" it has while loading.
     */
    private static TROCardActivity card(boolean appJustStarted) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TROCardActivity.class);
        TROCardActivity activity = start(TROCardActivity.class, intent.putExtra("AppJustStarted", appJustStarted));
        waitFor(() -> !text(activity, R.id.card_guthaben_text).contains("?"));
        return activity;
    }

    @Test
    public void cardShowsTheNumberAsQrCodeWithPointsAndTime() throws Exception {
        logIn();
        TROCardActivity activity = card(true);

        // Grouping uses the default locale, so the expected text is built with the same format
        // instead of a fixed separator.
        assertEquals(String.format("Guthaben: %,d Punkte", 12345), text(activity, R.id.card_guthaben_text));
        // The pattern expects the card number, a newline, and "Stand: " followed by a two-digit
        // day, month and year, two spaces, and hours and minutes.
        assertTrue(text(activity, R.id.card_cardnumber_text).matches(PAN + "\nStand: \\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.card_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The bitmap's pixels go through ZXing's binarizer and QR reader, and the decoded text
        // must equal the card number.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(PAN, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void aLaterStartReadsTheCacheEvenWhenTheServerRefusesAndRefreshAsksAgain() throws Exception {
        logIn();
        card(true);
        // The server now reports 7 points, but a screen started with false still shows 12345,
        // which shows it read the cache without asking the server.
        server.card(PAN).put("Punkte", 7);
        TROCardActivity cached = card(false);
        assertEquals(String.format("Guthaben: %,d Punkte", 12345), text(cached, R.id.card_guthaben_text));

        shadowOf(cached).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(cached, R.id.card_guthaben_text).equals("Guthaben: 7 Punkte"));

        // A wrong PLZ on the server side makes the stored login data fail. A false start still
        // shows the cached 7, while a true start asks the server and gets the error dialog.
        server.card(PAN).put("PLZ", "00000");
        assertEquals("Guthaben: 7 Punkte", text(card(false), R.id.card_guthaben_text));
        start(TROCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), TROCardActivity.class).putExtra("AppJustStarted", true));
        waitFor(() -> "Fehler".equals(dialogTitle()));
        assertEquals("Postleitzahl oder Geburtsdatum sind falsch.", dialogMessage());
    }

    @Test
    public void accountShowsPointsTimeAndTransactions() throws Exception {
        logIn();
        TROAccountActivity activity = start(TROAccountActivity.class);
        ListView list = activity.findViewById(R.id.account_listView);
        // The sample card has two transactions, so a count of 2 marks a finished load.
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals(String.format("%,d Punkte", 12345), text(activity, R.id.account_text_points));
        assertTrue(text(activity, R.id.account_text_timestamp).matches("Guthabenstand am \\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));
        assertEquals("Bäckerei Korn", rowText(list, 0, R.id.account_row_text_title));
        // A row's description holds the amount in euros and the points, separated by a newline.
        assertEquals("12.50 €\n13 P", rowText(list, 0, R.id.account_row_text_description));

        server.card(PAN).put("Punkte", 20);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(activity, R.id.account_text_points).equals("20 Punkte"));
    }
}
