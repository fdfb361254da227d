package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.CardServer;

/**
 * Runs each test in Robolectric against the stand-in server, started once and reset before each
 * test. Sample card 1000001 (PLZ 12345, born 1980-05-17) comes from stubs/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PAN = "1000001";
    protected static final String PLZ = "12345";
    protected static final String BIRTHDAY = "1980-05-17";

    protected CardServer server;

    @Before
    public void startServer() throws Exception {
        server = CardServer.start();
        server.reset();
    }

    /** Idles the main looper, where AsyncTask results arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void logIn() {
        TROStorageManager.setLoggedIn(RuntimeEnvironment.getApplication(), true);
        TROStorageManager.setData(RuntimeEnvironment.getApplication(), PAN, PLZ, BIRTHDAY);
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that the last started intent names, as Android would. */
    protected static Activity follow() throws ClassNotFoundException {
        Intent intent = nextStarted();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest dialog. */
    protected static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogTitle() {
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** The text that the view with this id shows in the list's row at position. */
    protected static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the list's rows and taps the one at position. */
    protected static void tapRow(ListView list, int position) throws InterruptedException {
        waitFor(() -> list.getAdapter().getCount() > position);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
    }
}
