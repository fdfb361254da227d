/*
 * Shows the customer's card screen. In onCreate it draws the stored card number as a QR code and
 * as text, and shows a placeholder balance. Once the options menu exists it starts a
 * NetworkOperation that gets the customer record on a background thread, from cache or from the
 * server. When that finishes it fills in the formatted points balance and the card number with a
 * timestamp, or shows an error dialog. The refresh item stays disabled while a load runs, so the
 * menu field must be set before loadData runs. Menu-related lifecycle, back and option events go
 * to TROMenuController first.
 */
package com.solsarex.trocard_kundenapp.ui.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TROMenuController;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import java.util.Date;

public class TROCardActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and used by every later lifecycle and menu callback, so those callbacks
     * depend on onCreate having run first.
     */
    private TROMenuController menuController;

    /* Network-Operation (Async Task) */
    private class NetworkOperation extends AsyncTask<Boolean, Void, TROStorageManager.Customer>
    {
        /**
         * Set by loadData before execute; used on the worker thread by getCustomer and afterwards
         * for the timestamp lookup.
         */
        Context context;
        /**
         * Set only when getCustomer throws. When the customer is null and this is still null,
         * onPostExecute falls back to the generic message.
         */
        TRONetworkManager.ErrorException exception;

        /**
         * Runs on the worker thread. params[0] is the useCache flag from loadData. ErrorException
         * is caught and stored so that the task returns null instead of failing, and onPostExecute
         * treats null as the failure case.
         */
        @Override
        protected TROStorageManager.Customer doInBackground(Boolean... params)
        {
            TROStorageManager.Customer customer;

            try {
                customer = TROStorageManager.getCustomer(context, params[0]);
            }
            catch (TRONetworkManager.ErrorException exception) {
                customer = null;
                this.exception = exception;
            }

            return customer;
        }

        /**
         * Runs on the UI thread after doInBackground. In both outcomes it ends by re-enabling the
         * refresh item that loadData disabled, so a failed load can be retried.
         */
        @Override
        protected void onPostExecute(TROStorageManager.Customer customer)
        {
            super.onPostExecute(customer);

            // A null customer comes either from the caught exception or from getCustomer returning
            // null without throwing.
            if (customer == null) {
                // Handle error - display custom error message or a default message
                String errorMessage = (exception != null) ? exception.errorMessage :
                                                            "Ein unbekannter Fehler ist aufgetreten";

                // Skips the dialog when the activity is already closing, since a dialog cannot be
                // attached to a window that is going away.
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROCardActivity.this)
                            .setTitle("Fehler")
                            .setMessage(errorMessage)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            }
            else {
                // Update texts for guthaben & customer number
                guthabenTextView.setText("Guthaben: " +
                        String.format("%,d", Integer.parseInt(customer.punkte)) + " Punkte");
                // The balance text above parses punkte with Integer.parseInt, which throws
                // NumberFormatException for non-numeric text. It then formats the number with %,d,
                // so 12345 gets the default locale's grouping separator, for example 12.345 under
                // a German locale. Bold is added on top of the view's current typeface.
                guthabenTextView.setTypeface(guthabenTextView.getTypeface(), Typeface.BOLD);

                // The card number comes from stored data, not from the fetched customer record.
                String cardnumberText = TROStorageManager.getData(TROCardActivity.this).cardnumber;
                {
                    // Appends the stored timestamp for the CardAndAccount action as two-digit day,
                    // month and year, then 24-hour time after two spaces. When no timestamp is
                    // stored, only the card number is shown.
                    Date date = TROStorageManager.getTimestamp(context, TRONetworkManager.Action.CardAndAccount);
                    if (date != null) {
                        cardnumberText += "\nStand: " + DateFormat.format("dd.MM.yy  HH:mm", date);
                    }
                }
                cardnumberTextView.setText(cardnumberText);
            }

            // Re-enable "Refresh"-Menu-Item
            TROUtilities.enableRefreshMenuItem(menu);
        }
    }

    /**
     * Captured in onCreateOptionsMenu and null before that. loadData and onPostExecute pass it to
     * TROUtilities, which is why the first load starts from onCreateOptionsMenu and not from
     * onCreate.
     */
    private Menu menu;
    private TextView guthabenTextView, cardnumberTextView;

    /**
     * The balance shows "?" until the asynchronous load finishes. The QR code is built at once, on
     * the UI thread, from the stored card number.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card);

        // Override toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("meine Karte");
        setSupportActionBar(toolbar);

        menuController = new TROMenuController(this);

        guthabenTextView = findViewById(R.id.card_guthaben_text);
        cardnumberTextView = findViewById(R.id.card_cardnumber_text);
        ImageView qrCodeImageView = findViewById(R.id.card_qr_code);

        String cardNumber = TROStorageManager.getData(this).cardnumber;

        guthabenTextView.setText("Guthaben: ? Punkte");
        // createQRCode returns null when encoding fails, which leaves the image view empty.
        qrCodeImageView.setImageBitmap(createQRCode(cardNumber));
        cardnumberTextView.setText(cardNumber);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    /**
     * The controller gets the back event first; default back handling runs only when it reports
     * that it did not handle it.
     */
    @Override
    public void onBackPressed()
    {
        boolean processed = menuController.onBackPressed();
        if (!processed) {
            super.onBackPressed();
        }
    }

    /**
     * Besides inflating the menu, this starts the first data load, because the menu reference it
     * stores is needed to disable and re-enable the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_card, menu);
        this.menu = menu;

        // Refresh cache when the app was just started, otherwise use cached data
        boolean loadCachedData = true;
        // When the launching intent has AppJustStarted set to true, the load bypasses the cache
        // (loadData(false)). When the extra is missing or false, cached data is used.
        if (getIntent().getBooleanExtra("AppJustStarted", false)) {
            loadCachedData = false;
        }

        loadData(loadCachedData);
        return true;
    }

    /**
     * The controller handles its items first. Refresh always asks the server, with useCache false.
     * Other unhandled items go to the superclass, and every handled item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = menuController.onOptionsItemSelected(item);

        if (!processed) {
            int id = item.getItemId();

            if (id == R.id.action_refresh) {
                loadData(false);
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Lade Daten aus dem Server bzw. Cache
     * @param useCache Cache benutzen
     */
    private void loadData(boolean useCache)
    {
        // Disabled first so that further taps cannot start a parallel task; onPostExecute
        // re-enables it.
        TROUtilities.disableRefreshMenuItem(menu);

        // A new task is made for each load because an AsyncTask instance can only be executed
        // once.
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(useCache);
    }

    // Erstelle QR Code
    private Bitmap createQRCode(String str)
    {
        // Returns a black-and-white bitmap of the QR code, or null when ZXing throws
        // WriterException.
        QRCodeWriter writer = new QRCodeWriter();


        Bitmap bmp = null;
        try {
            // Requests a 512 by 512 matrix; the real size is read back from the matrix instead of
            // being assumed.
            BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, 512, 512);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            // Copies the matrix pixel by pixel: set modules become black and the rest white. At
            // 512 by 512 that is 262,144 setPixel calls, run on the UI thread from onCreate.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bmp;
    }
}
