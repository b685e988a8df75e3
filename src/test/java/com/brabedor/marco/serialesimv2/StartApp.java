package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import icc.IccAdnProvider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the README's start command runs it, and the normal test run leaves it out (its
 * name does not end in Test). It gives the device the SIM serial of -Dsim.serial, also the one
 * active SIM, and the SIM phonebook of the name,number lines in -Dsim.phonebook; grants the
 * permissions as a user who pressed OK would; starts MainActivity, prints the main screen before
 * and after a press of the backup button, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(IccAdnProvider.class, "icc");
        String serial = System.getProperty("sim.serial", "89390100001234567890");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(serial);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId(serial)
                        .setDisplayName("SIM 1").setCarrierName("Carrier").buildSubscriptionInfo()));
        String phonebook = System.getProperty("sim.phonebook");
        if (phonebook != null) {
            for (String line : Files.readAllLines(Paths.get(phonebook))) {
                String[] fields = line.split(",");
                ContentValues values = new ContentValues();
                values.put("tag", fields[0]);
                values.put("number", fields.length > 1 ? fields[1] : null);
                app.getContentResolver().insert(Uri.parse("content://icc/adn"), values);
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("tvSeriale:     " + text(activity, R.id.tvSeriale));
        System.out.println("tvRisultato:   " + text(activity, R.id.tvRisultato));
        System.out.println("tvSalvataggio: " + text(activity, R.id.tvSalvataggio));
        activity.findViewById(R.id.btnSalvaContattiSIM).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("after backup:  " + text(activity, R.id.tvSalvataggio));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:    target/screenshot.png");
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
