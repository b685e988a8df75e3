/*
 * Sets up a simulated device under Robolectric for the app's tests. Before each test it registers
 * IccAdnProvider for the icc authority, makes AsyncTask work run inline and sets a default SIM
 * serial. Subclasses then shape the device with permissions, serial, active subscriptions and
 * phonebook rows, and only after that call startApp. They drive the UI through click, which idles
 * the main looper so posted work has finished before any assertion.
 */
package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import icc.IccAdnProvider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The device the app runs on under Robolectric: SIM serial, active SIMs, SIM phonebook, permissions. */
abstract class AppTestSupport {
    static final Uri SIM_PHONEBOOK = Uri.parse("content://icc/adn");
    static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    Application app;
    MainActivity activity;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority that SIM_PHONEBOOK names, so inserts and queries through
        // the content resolver reach IccAdnProvider.
        Robolectric.setupContentProvider(IccAdnProvider.class, "icc");
        // AsyncTask background work runs synchronously, so idling the main looper is enough to see
        // its result.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        setSerial("8939880012345678901");
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    void setSerial(String serial) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(serial);
    }

    /**
     * The subscription id and both names follow slot + 1: sim(0, x) gives id 1, display name "SIM
     * 1" and carrier "Carrier 1", while the slot index stays 0.
     */
    static SubscriptionInfo sim(int slot, String iccId) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setIccId(iccId)
                .setDisplayName("SIM " + (slot + 1)).setCarrierName("Carrier " + (slot + 1)).buildSubscriptionInfo();
    }

    void setActiveSims(SubscriptionInfo... sims) {
        // A null array becomes a null list, which lets a test simulate no active subscriptions at
        // all.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims == null ? null : Arrays.asList(sims));
    }

    /** Adds each "name,number" line to the SIM phonebook, as the device's own insert does. */
    void addToSim(String... lines) {
        for (String line : lines) {
            // Limit -1 keeps trailing empty fields: "Bob," splits to "Bob" and "", and that empty
            // number then goes in as null. A line with no comma has one field and also gets a null
            // number.
            String[] fields = line.split(",", -1);
            ContentValues values = new ContentValues();
            values.put("tag", fields[0].isEmpty() ? null : fields[0]);
            values.put("number", fields.length < 2 || fields[1].isEmpty() ? null : fields[1]);
            app.getContentResolver().insert(SIM_PHONEBOOK, values);
        }
    }

    List<String> simContacts() {
        List<String> lines = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(SIM_PHONEBOOK, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Columns are read by position, so each line follows the provider's column order,
                // and a null column prints as the text "null".
                lines.add(cursor.getString(0) + "," + cursor.getString(1));
            }
        }
        return lines;
    }

    MainActivity startApp() {
        // setup takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static CharSequence dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText();
    }
}
