/*
 * Exercises the Contacts tab end to end. Rows come from the SIM phonebook and from contacts.txt in
 * the app's external Documents directory. The tests cover saving SIM rows to that archive,
 * restoring archive rows to the SIM, sharing the archive and the dual-SIM notice. Each test seeds
 * the phonebook and archive before startApp, clicks the tab's buttons, and checks rows,
 * simContacts, readArchive or the latest dialog.
 */
package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab, with the SIM phonebook stand-in and the archive contacts.txt. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest extends AppTestSupport {
    /**
     * Files.write ends every line with this separator, so expected archive text is built with it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");

    private File archive() {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "contacts.txt");
    }

    private void writeArchive(String... lines) throws Exception {
        // The Documents directory may not exist yet on a fresh device, and Files.write fails
        // without its parent directory.
        archive().getParentFile().mkdirs();
        // Each argument becomes one line; an empty string writes an empty line.
        Files.write(archive().toPath(), Arrays.asList(lines));
    }

    private String readArchive() throws Exception {
        return new String(Files.readAllBytes(archive().toPath()));
    }

    /** Starts the app with every permission held and opens the Contacts tab. */
    private void openContactsTab() {
        grant(ALL_PERMISSIONS);
        startApp();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
    }

    /** The rows shown, each as name,number,in-SIM mark,in-archive mark. */
    private List<String> rows() {
        RecyclerView recycler = activity.findViewById(R.id.contactsRecycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for rows that are not laid out, so this
            // relies on every row fitting on screen.
            View item = recycler.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) item.findViewById(R.id.tvName)).getText() + ","
                    + ((TextView) item.findViewById(R.id.tvNumber)).getText() + ","
                    + mark(item, R.id.imageViewSavedSim) + "," + mark(item, R.id.imageViewSavedArchive));
        }
        return rows;
    }

    private static String mark(View item, int id) {
        // The mark is identified by the drawable resource it was created from, not by its pixels.
        int resId = shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
        // "?" stands for any drawable other than the two marks, so an unexpected image fails the
        // comparison visibly.
        return resId == R.drawable.v ? "v" : resId == R.drawable.x ? "x" : "?";
    }

    private void clickDialogView(int id) {
        latestDialog().findViewById(id).performClick();
        idle();
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void loadAsksReadContactsThenShowsSimAndArchiveSortedWithMarks() throws Exception {
        addToSim("Carl,333", "alice,111", "Ann,1");
        // A comma in a name, and a line with no comma at all.
        writeArchive("alice,111", "Rossi, Bob,222", "ann,1", "Ann,12", "");
        // Started without any permission, so the first load click must request READ_CONTACTS
        // instead of loading.
        startApp();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        click(R.id.btnLoadContacts);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        assertFalse(activity.findViewById(R.id.btnSaveContacts).isEnabled());

        grant(ALL_PERMISSIONS);
        // The expected rows are sorted ignoring case, with "Ann,1" ahead of "ann,1" and ahead of
        // "Ann,12". The empty archive line gives no row. "Rossi, Bob,222" keeps its inner comma in
        // the name and takes 222 as the number.
        click(R.id.btnLoadContacts);
        // A contact matches only on the exact name and number.
        assertEquals(Arrays.asList("alice,111,v,v", "Ann,1,v,x", "ann,1,x,v", "Ann,12,x,v", "Carl,333,v,x", "Rossi, Bob,222,x,v"), rows());
        assertTrue(activity.findViewById(R.id.btnSaveContacts).isEnabled());
        assertTrue(activity.findViewById(R.id.btnRestoreContacts).isEnabled());
        assertTrue(activity.findViewById(R.id.btnShareContactsFile).isEnabled());
    }

    @Test
    public void saveWritesANewArchiveDirectlyAndItReadsBack() throws Exception {
        addToSim("Alice,111", "Bob,222");
        openContactsTab();
        click(R.id.btnLoadContacts);
        // Share stays disabled while no archive file exists.
        assertFalse(activity.findViewById(R.id.btnShareContactsFile).isEnabled());
        click(R.id.btnSaveContacts);
        // With no archive, save writes at once without asking.
        assertEquals("Alice,111" + NL + "Bob,222" + NL, readArchive());
        assertEquals(activity.getString(R.string.file_saved),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The archive marks turn to v without another load click.
        assertEquals(Arrays.asList("Alice,111,v,v", "Bob,222,v,v"), rows());

        // Every SIM row is now in the archive, so a second save has nothing to write and says so.
        click(R.id.btnSaveContacts);
        assertEquals(activity.getString(R.string.no_contact_to_be_saved_in_archive), dialogMessage().toString());
    }

    @Test
    public void saveToAnExistingArchiveAppendsOrReplaces() throws Exception {
        addToSim("Alice,111");
        writeArchive("Zed,999");
        openContactsTab();
        click(R.id.btnLoadContacts);
        click(R.id.btnSaveContacts);
        // An existing archive brings up the append-or-replace dialog first.
        assertEquals(activity.getString(R.string.file_exists_append_or_substitute), dialogMessage().toString());
        // The negative button appends the SIM rows after the lines already in the file.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Zed,999" + NL + "Alice,111" + NL, readArchive());

        addToSim("Bea,555");
        click(R.id.btnLoadContacts);
        click(R.id.btnSaveContacts);
        // Replace writes only the SIM rows missing from the archive: Alice is already there, so
        // the file ends up holding Bea alone.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bea,555" + NL, readArchive());
    }

    @Test
    public void restoreWritesIntoAnEmptySimDirectly() throws Exception {
        writeArchive("Ann,111", "Ben,222");
        openContactsTab();
        click(R.id.btnLoadContacts);
        click(R.id.btnRestoreContacts);
        // An empty SIM receives the archive rows in file order with no dialog, and the message
        // counts the rows written.
        assertEquals(Arrays.asList("Ann,111", "Ben,222"), simContacts());
        assertEquals("2 " + activity.getString(R.string.contacts_restored), dialogMessage().toString());
        assertEquals(Arrays.asList("Ann,111,v,v", "Ben,222,v,v"), rows());
    }

    @Test
    public void restoreIntoAFilledSimCancelsAppendsOrReplaces() throws Exception {
        addToSim("Sam,777");
        writeArchive("Ann,111");
        openContactsTab();
        click(R.id.btnLoadContacts);

        click(R.id.btnRestoreContacts);
        // Cancel leaves the SIM unchanged.
        clickDialogView(R.id.btnCancel);
        assertEquals(Arrays.asList("Sam,777"), simContacts());

        click(R.id.btnRestoreContacts);
        // btn1 adds the missing archive row after the existing one, so Ann follows Sam and the
        // count is 1.
        clickDialogView(R.id.btn1);
        assertEquals(Arrays.asList("Sam,777", "Ann,111"), simContacts());
        assertEquals("1 " + activity.getString(R.string.contacts_restored), dialogMessage().toString());

        writeArchive("Ann,111", "Ben,222");
        click(R.id.btnLoadContacts);
        click(R.id.btnRestoreContacts);
        // btn2 first asks to confirm deleting the SIM's current 2 rows, Sam and Ann.
        clickDialogView(R.id.btn2);
        assertEquals("2 " + activity.getString(R.string.will_be_deleted), dialogMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Replace empties the SIM, so the archive entries already on it are written back too.
        assertEquals(Arrays.asList("Ann,111", "Ben,222"), simContacts());
        assertEquals("2 " + activity.getString(R.string.contacts_restored), dialogMessage().toString());
    }

    @Test
    public void restoreWithNothingMissingFromTheSimSaysSo() throws Exception {
        addToSim("Ann,111");
        writeArchive("Ann,111");
        openContactsTab();
        click(R.id.btnLoadContacts);
        click(R.id.btnRestoreContacts);
        // Every archive row is already on the SIM, so nothing is written and a message says so.
        assertEquals(activity.getString(R.string.no_contact_to_be_restored_in_sim), dialogMessage().toString());
    }

    @Test
    public void shareOffersTheArchiveThroughTheFileProvider() throws Exception {
        writeArchive("Ann,111");
        openContactsTab();
        click(R.id.btnLoadContacts);
        click(R.id.btnShareContactsFile);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must carry the FileProvider authority, and its last segment names the archive
        // file.
        assertEquals("com.brabedor.marco.serialesimv2.FileProvider", stream.getAuthority());
        assertEquals("contacts.txt", stream.getLastPathSegment());
    }

    @Test
    public void dualSimNoticeIsShownAfterLoadingUntilTickedAway() {
        // Two active subscriptions make loading show the dual-SIM notice.
        setActiveSims(sim(0, "8939880012345678901"), sim(1, "8944100000000000001"));
        openContactsTab();
        click(R.id.btnLoadContacts);
        Dialog notice = latestDialog();
        assertTrue(notice.isShowing());

        // Ticking the box before OK stops the notice returning: after the next load the latest
        // dialog is still this one, so no new dialog was made.
        notice.findViewById(R.id.chkDontShowAgainDualSim).performClick();
        clickDialogView(R.id.tvOkDualSim);
        assertFalse(notice.isShowing());
        click(R.id.btnLoadContacts);
        assertSame(notice, latestDialog());
    }
}
