package com.brabedor.marco.serialesimv2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start: the README's start command runs it, and the normal test run leaves it out (its
 * name does not end in Test). It gives the device the SIM serial of -Dsim.serial, also the one
 * active SIM, and the SIM phonebook of the name,number lines in -Dsim.phonebook; grants the
 * permissions as a user who pressed OK would; starts MainActivity, prints the main screen before
 * and after a press of the backup button, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        String serial = System.getProperty("sim.serial", "89390100001234567890");
        setSerial(serial);
        setActiveSims(sim(0, serial));
        String phonebook = System.getProperty("sim.phonebook");
        if (phonebook != null) {
            addToSim(Files.readAllLines(Paths.get(phonebook)).toArray(new String[0]));
        }
        grant(ALL_PERMISSIONS);

        startApp();
        System.out.println("tvSeriale:     " + text(R.id.tvSeriale));
        System.out.println("tvRisultato:   " + text(R.id.tvRisultato));
        System.out.println("tvSalvataggio: " + text(R.id.tvSalvataggio));
        click(R.id.btnSalvaContattiSIM);
        System.out.println("after backup:  " + text(R.id.tvSalvataggio));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:    target/screenshot.png");
    }
}
