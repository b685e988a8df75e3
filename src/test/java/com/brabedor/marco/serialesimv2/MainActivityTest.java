/*
 * Checks MainActivity's own screen: the permission dialog and request flow, and how the read SIM
 * serial is shown and labelled. It also covers copying the serial to the clipboard, and backing up
 * and restoring SIM phonebook rows through rubrica.txt in the app's private files directory. Tests
 * set the serial, permissions and backup file before startApp because the screen reads them at
 * start. They then assert on TextViews, toasts, dialogs and files.
 */
package com.brabedor.marco.serialesimv2;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, from MainActivity as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Each call starts a new activity, so the cases of one test do not share screen state.
     */
    private void startWithAllPermissions(String serial) {
        setSerial(serial);
        grant(ALL_PERMISSIONS);
        startApp();
    }

    private void writeBackup(String content) throws Exception {
        // MODE_PRIVATE truncates an existing file, so each call replaces the previous backup.
        try (FileOutputStream out = app.openFileOutput("rubrica.txt", Context.MODE_PRIVATE)) {
            out.write(content.getBytes());
        }
    }

    private String string(int resId) {
        return app.getString(resId);
    }

    @Test
    public void permissionDialogAsksForTheMissingOnesAndItsResultReadsTheSerialOrToastsDenied() {
        setSerial("8939880012345678901");
        // With nothing granted, the start shows the explanation dialog and leaves the serial
        // empty.
        startApp();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_needed) + "phone state, internet access, coarse location, "
                + "network state, read contacts, write contacts", dialogMessage().toString());
        assertEquals("", text(R.id.tvSeriale).toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(ALL_PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // An all-zero array means every permission granted, since PERMISSION_GRANTED is 0. Only
        // index 4, READ_CONTACTS, is set to denied.
        int[] results = new int[ALL_PERMISSIONS.length];
        results[4] = PackageManager.PERMISSION_DENIED;
        ShadowToast.reset();
        // A single denial is enough for the denied toast, and the serial stays unread.
        activity.onRequestPermissionsResult(request.requestCode, ALL_PERMISSIONS, results);
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tvSeriale).toString());

        // Granting on the shadow first makes the device report the permissions as held when the
        // all-granted result arrives.
        grant(ALL_PERMISSIONS);
        activity.onRequestPermissionsResult(request.requestCode, ALL_PERMISSIONS, new int[ALL_PERMISSIONS.length]);
        assertEquals("8939880012345678901", text(R.id.tvSeriale).toString());
    }

    @Test
    public void serialIsShownUnchangedFixedCutOrFailed() {
        // Each case gives the input serial, the shown serial and the result label. The
        // 20-character serial loses one zero and becomes 19 characters. The 23-character one keeps
        // its first 19. "12345" and null both show the failure text.
        String[][] cases = {
                {"8939880012345678901", "8939880012345678901", string(R.string.serial_readed_no_modification)},
                {"89390100001234567890", "8939010001234567890",
                        string(R.string.tim_serial) + "89390100001234567890 (20 chars)"},
                {"89441234567890123456789", "8944123456789012345",
                        string(R.string.serial_readed_modified) + "89441234567890123456789 (23 chars)"},
                {"12345", string(R.string.sim_read_failed), string(R.string.serial_readed_no_modification)},
                {null, string(R.string.sim_read_failed), string(R.string.serial_readed_no_modification)},
        };
        for (String[] c : cases) {
            startWithAllPermissions(c[0]);
            // The input serial is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], text(R.id.tvSeriale).toString());
            assertEquals(c[0], c[2], text(R.id.tvRisultato).toString());
        }
    }

    @Test
    public void copyPutsTheSerialOnTheClipboard() {
        startWithAllPermissions("8939880012345678901");
        click(R.id.btnCopia);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("8939880012345678901", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.clipped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupWritesTheSimRowsWithNameAndNumberAndUpdatesTheStatus() throws Exception {
        // Rows missing a name or a number are left out of the file, so only 2 lines are written.
        // The toast still counts all 4 rows read, and the status counts the 2 written lines.
        addToSim("Alice,3331112222", ",3334445555", "Bob,", "Carol,3336667777");
        startWithAllPermissions("8939880012345678901");
        assertEquals(string(R.string.file_not_found), text(R.id.tvSalvataggio).toString());
        // Restore stays disabled while no backup file exists.
        assertFalse(activity.findViewById(R.id.btnRipristinaContattiSIM).isEnabled());

        click(R.id.btnSalvaContattiSIM);
        String nl = System.getProperty("line.separator");
        assertEquals("Alice,3331112222" + nl + "Carol,3336667777" + nl,
                new String(Files.readAllBytes(new File(app.getFilesDir(), "rubrica.txt").toPath())));
        assertEquals("4 " + string(R.string.contacts_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.file_found) + " 2 " + string(R.string.contacts), text(R.id.tvSalvataggio).toString());
        assertTrue(activity.findViewById(R.id.btnRipristinaContattiSIM).isEnabled());
    }

    @Test
    public void backupStatusCountsTheFileLinesAtStart() throws Exception {
        // The status counts lines: three newline-ended lines give 3.
        writeBackup("Dan,111\nEve,222\nFay,333\n");
        startWithAllPermissions("8939880012345678901");
        assertEquals(string(R.string.file_found) + " 3 " + string(R.string.contacts), text(R.id.tvSalvataggio).toString());
        assertTrue(activity.findViewById(R.id.btnRipristinaContattiSIM).isEnabled());
    }

    @Test
    public void restoreInsertsTheBackupIntoTheSim() throws Exception {
        // A comma in a name, and a number the SIM held empty.
        writeBackup("Dan,111\nRossi, Eve,222\nFay,\n");
        startWithAllPermissions("8939880012345678901");
        click(R.id.btnRipristinaContattiSIM);
        // Each line splits on its last comma, so a name keeps its own comma. Fay's number comes
        // back as an empty string, since a null would read as "null".
        assertEquals(Arrays.asList("Dan,111", "Rossi, Eve,222", "Fay,"), simContacts());
        assertEquals("3 " + string(R.string.contacts_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreToastsAnEmptyOrMissingBackup() throws Exception {
        startWithAllPermissions("8939880012345678901");
        click(R.id.btnRipristinaContattiSIM);
        // A missing file gives the not-found toast; an empty file gets its own message and writes
        // nothing.
        assertEquals(string(R.string.not_found), ShadowToast.getTextOfLatestToast());

        writeBackup("");
        click(R.id.btnRipristinaContattiSIM);
        assertEquals(string(R.string.file_has_no_contacts), ShadowToast.getTextOfLatestToast());
        assertTrue(simContacts().isEmpty());
    }
}
