package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult matches this code to recognize the batch request sent by
     * richiediPermessi; any other code goes to the superclass.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private AdView mAdView;
    private boolean isRationale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // TabLayout takes its tabs from the pager, so the adapter is set before setupWithViewPager
        // is called.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), this));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // The request is asynchronous, so on a first run checkPerms usually still finds
        // permissions missing. Once all are granted, the serial and the backup status are read
        // from onRequestPermissionsResult instead.
        this.richiediPermessi();

        // checkPerms looks at coarse location, contacts read and write, and phone state only;
        // INTERNET and ACCESS_NETWORK_STATE do not take part in this gate.
        if (checkPerms()) {
            leggiSeriale();
            controllaFileSalvataggioRubrica();
        } else {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts the lines of rubrica.txt, one per contact written by salvaRubricaSIM, and shows the
     * count, blank lines included. The restore button is enabled only when at least one line
     * exists and is disabled when the file cannot be opened or read. With an existing but empty
     * file the text shows 0 and the button keeps whatever enabled state it already had.
     */
    private void controllaFileSalvataggioRubrica() {
        TextView tv = findViewById(R.id.tvSalvataggio);
        Button btnRipristinaContattiSIM = findViewById(R.id.btnRipristinaContattiSIM);
        try {
            FileInputStream fIn = this.openFileInput("rubrica.txt");
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            int i = 0;
            String result;
            // The line content is not used; only the number of lines matters.
            while ((result = bufferedReader.readLine()) != null) {
                i++;
            }
            bufferedReader.close();
            tv.setText(getString(R.string.file_found) + " " + i + " " + getString(R.string.contacts));
            if (i > 0) {
                btnRipristinaContattiSIM.setEnabled(true);
            }
        } catch (IOException e) {
            tv.setText(getString(R.string.file_not_found));
            btnRipristinaContattiSIM.setEnabled(false);
        }
    }

    /**
     * Returns true only when all four permissions are granted: coarse location, contacts read,
     * contacts write and phone state.
     */
    private boolean checkPerms() {
        boolean permissionStatusLocationCoarse = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean permissionStatusReadContacts = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        boolean permissionStatusWriteContacts = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        boolean permissionStatusReadPhone = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        if (permissionStatusLocationCoarse && permissionStatusReadContacts && permissionStatusWriteContacts && permissionStatusReadPhone) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It copies whatever tvSeriale shows, which
     * is the failure text when the serial could not be read.
     */
    public void copiaAppunti(View view) {
        TextView tv = findViewById(R.id.tvSeriale);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.serial), tv.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.clipped), Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects the ungranted permissions out of six and requests them in one call under
     * REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. addPermission returns false for a missing permission
     * with no rationale due, and only those are named in the dialog. If every missing permission
     * has a rationale due, the list of names is empty and the system request is made directly,
     * with no dialog.
     */
    private void richiediPermessi() {
        List<String> listFormattedPermission = new ArrayList<>();
        final List<String> listPermissionsNeeded = new ArrayList<>();
        if (!addPermission(listPermissionsNeeded, Manifest.permission.READ_PHONE_STATE))
            listFormattedPermission.add(getString(R.string.read_phone_state));
        if (!addPermission(listPermissionsNeeded, Manifest.permission.INTERNET))
            listFormattedPermission.add(getString(R.string.internet_access));
        if (!addPermission(listPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION))
            listFormattedPermission.add(getString(R.string.coarse_location));
        if (!addPermission(listPermissionsNeeded, Manifest.permission.ACCESS_NETWORK_STATE))
            listFormattedPermission.add(getString(R.string.network_state));
        if (!addPermission(listPermissionsNeeded, Manifest.permission.READ_CONTACTS))
            listFormattedPermission.add(getString(R.string.contacts_read));
        if (!addPermission(listPermissionsNeeded, Manifest.permission.WRITE_CONTACTS))
            listFormattedPermission.add(getString(R.string.contacts_write));


        if (listPermissionsNeeded.size() > 0) {
            if (listFormattedPermission.size() > 0) {
                // Example: with phone state and contacts write missing and no rationale due for
                // either, the message is the permission_needed text followed by their two labels
                // joined by ", ".
                String message = getString(R.string.permission_needed) + listFormattedPermission.get(0);
                for (int i = 1; i < listFormattedPermission.size(); i++)
                    message = message + ", " + listFormattedPermission.get(i);

                // The system request is sent only when the user presses OK. Cancel just closes the
                // dialog, and nothing is requested until richiediPermessi runs again.
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Reads the SIM serial, applies the same correction as SerialFragment.correctSerial, shows the
     * result in tvSeriale and explains in tvRisultato whether it was changed. modificato becomes
     * true when a '0' is dropped or the string is truncated. isTim marks the 893901 prefix and
     * selects its own message.
     */
    private void leggiSeriale() {
        TextView tv = findViewById(R.id.tvSeriale);
        TextView tvRisultato = findViewById(R.id.tvRisultato);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // getSimSerialNumber needs phone state permission, so without it the request is repeated
        // and nothing is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            richiediPermessi();
            return;
        }

        String numero = manager.getSimSerialNumber();
        // With no SIM the serial is null; empty, it is shown below as a failed read.
        if (numero == null) numero = "";
        boolean modificato = false;
        boolean isTim = false;
        // Long serials with prefix 893901 lose a '0' at position 6
        if (numero.startsWith("893901")) {
            isTim = true;
            // Example: a 20-character serial beginning 8939010 loses the '0' at index 6 and
            // becomes 19 characters. A character other than '0' at index 6 is kept, and the string
            // stays at 20 until the truncation below.
            if (numero.length() > 19) {
                char[] c = numero.toCharArray();
                numero = "";
                for (int i = 0; i < c.length; i++) {
                    if (i != 6)
                        numero = numero + c[i];
                    else {
                        if (c[i] != '0') {
                            numero = numero + c[i];
                        } else {
                            modificato = true;
                        }
                    }
                }
            }
        }

        // Serials still longer than 19 characters are truncated
        if (numero.length() > 19) {
            int length;
            // If index 19 is the low half of a surrogate pair, cutting after 19 chars would leave
            // its high half alone at the end, so only 18 are kept.
            if (Character.isLowSurrogate(numero.charAt(19))) {
                length = 18;
            } else {
                length = 19;
            }
            numero = numero.substring(0, Math.min(numero.length(), length));
            modificato = true;
        }

        // Five or fewer characters, including the empty string from a missing SIM, count as a
        // failed read.
        if (numero != null && numero.length() > 5) {
            tv.setText(numero);
        } else {
            tv.setText(getString(R.string.sim_read_failed));
        }

        if (!modificato) {
            tvRisultato.setText(getString(R.string.serial_readed_no_modification));
        } else if(isTim){
            // These messages show the raw serial, read again from the manager, with its length,
            // not the corrected value.
            tvRisultato.setText(getString(R.string.tim_serial)+ manager.getSimSerialNumber() + " (" + manager.getSimSerialNumber().length() + " "+getString(R.string.chars)+")");
        }else {
            tvRisultato.setText(getString(R.string.serial_readed_modified) + manager.getSimSerialNumber() + " (" + manager.getSimSerialNumber().length() + " "+getString(R.string.chars)+")");
        }
    }

    /**
     * Adds the permission to permissionsList when it is not granted. Returns false only for a
     * missing permission for which shouldShowRequestPermissionRationale is false. Returns true
     * when the permission is granted or a rationale is due.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * OK runs okListener; Cancel has no listener and only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Every permission in perms starts as granted and is then overwritten by the results the
     * system reports. Permissions left out of the request were already granted when it was sent,
     * so they cannot cause a denial. The serial and the backup status are read only when all six
     * end up granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // All six keys exist from the initial puts, so each lookup returns a value to
                // unbox.
                if (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                } else {
                    leggiSeriale();
                    controllaFileSalvataggioRubrica();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads every SIM contact and overwrites rubrica.txt with one "name,number" line for each row
     * whose name and number are both non-null. The toast reports cursor.getCount(), which includes
     * rows skipped for a null field. controllaFileSalvataggioRubrica then shows the number of
     * lines actually written. Exceptions other than the write's IOException reach the outer catch
     * and are only printed.
     */
    public void salvaRubricaSIM(View view) {
        try {
            String stringaContenuto = "";
            // Rows are read through the columns "name" and "number"; ContactsWriter writes the
            // name back under the key "tag".
            Uri simUri = Uri.parse("content://icc/adn");
            Cursor cursor = getContentResolver().query(simUri, null, null, null, null);
            while (cursor.moveToNext()) {
                String nomeContatto = cursor.getString(cursor.getColumnIndex("name"));
                String telConSIM = cursor.getString(cursor.getColumnIndex("number"));
                if (nomeContatto != null) {
                    // '|' is stripped from names. Restore splits each line on its last ',', so a
                    // name may hold commas: field 0 is the name and field 1 the number.
                    nomeContatto = nomeContatto.replace("|", "");
                }
                if (telConSIM != null) {
                    telConSIM.replaceAll("\\D", "");
                }
                if (telConSIM != null) {
                    telConSIM.replaceAll("&", "");
                }
                if (telConSIM != null && nomeContatto != null) {
                    // Lines end with the platform line separator, which readLine in both readers
                    // accepts.
                    stringaContenuto = stringaContenuto + nomeContatto + "," + telConSIM + System.getProperty("line.separator");
                }
            }
            Log.i("stringa content", stringaContenuto);
            try {
                // MODE_PRIVATE replaces any earlier backup instead of appending to it.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getApplicationContext().openFileOutput("rubrica.txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(stringaContenuto);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                Log.e(getString(R.string.writing), "ok");

                Toast.makeText(this, cursor.getCount() + " " + getString(R.string.contacts_saved), Toast.LENGTH_LONG).show();

                Button ripristina = findViewById(R.id.btnRipristinaContattiSIM);
                ripristina.setEnabled(true);
                controllaFileSalvataggioRubrica();
            } catch (IOException e) {
                Log.e("Exception", e.toString());
                Toast.makeText(this, getString(R.string.cannot_access_memory), Toast.LENGTH_LONG).show();
            }
            // The write's IOException is caught inside, so the cursor is closed whether or not the
            // file write succeeded.
            cursor.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens the backup on the main thread so a missing file is reported at once. The open stream
     * goes to ContactsWriter, which closes it after every line is read and inserted.
     */
    public void ripristinaRubricaSIM(View view) {
        FileInputStream fIn;
        try {
            fIn = this.openFileInput("rubrica.txt");
        } catch (FileNotFoundException e) {
            Toast.makeText(this.getApplicationContext(), getString(R.string.not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        new ContactsWriter().execute(fIn);
    }

    /**
     * Restores contacts off the main thread. doInBackground returns the number of contacts
     * inserted or one of two sentinel values, and onPostExecute turns that into a toast on the
     * main thread.
     */
    private class ContactsWriter extends AsyncTask<InputStream, Integer, Long> {
        /**
         * onPostExecute compares the result with == against these same instances. A real count is
         * always a new Long, so a count of 998 or 999 is a different object and is still reported
         * as a count.
         */
        private final Long FILE_NOT_FOUND = new Long(999);
        private final Long IO_EXCEPTION = new Long(998);

        protected Long doInBackground(InputStream... args) {
            InputStreamReader isr = new InputStreamReader(args[0]);
            BufferedReader bufferedReader = new BufferedReader(isr);
            Uri simUri = Uri.parse("content://icc/adn");
            ArrayList<ContentValues> lista = new ArrayList<>();
            String result;
            Long contatti = new Long(0);
            try {
                while ((result = bufferedReader.readLine()) != null) {
                    // Split on the last comma only, keeping an empty number as "".
                    String[] campi = result.split(",(?=[^,]*$)", -1);
                    // Example: "Rossi, Mario,12345" gives name "Rossi, Mario" and number "12345",
                    // and "Mario," gives "Mario" and "". salvaRubricaSIM puts a comma between name
                    // and number on every line it builds.
                    String nome = campi[0];
                    String numero = campi[1];
                    ContentValues values = new ContentValues();
                    values.put("tag", nome);
                    values.put("number", numero);
                    lista.add(values);
                }
                // All contacts go in one bulkInsert, and an empty file skips the insert and
                // returns 0. The count returned is the number of lines parsed, not the value
                // bulkInsert reports.
                if (lista.size() > 0) {
                    getContentResolver().bulkInsert(simUri, lista.toArray(new ContentValues[0]));
                    contatti = new Long(lista.size());
                }
                args[0].close();
                return contatti;
            } catch (FileNotFoundException fe) {
                return FILE_NOT_FOUND;
            } catch (IOException ie) {
                return IO_EXCEPTION;
            }
        }

        /**
         * Runs on the main thread; a result of 0 means the file held no lines.
         */
        protected void onPostExecute(Long result) {
            if (result == IO_EXCEPTION) {
                Toast.makeText(getApplicationContext(), getString(R.string.cannot_access_memory), Toast.LENGTH_LONG).show();
            } else if (result == FILE_NOT_FOUND) {
                Toast.makeText(getApplicationContext(), getString(R.string.not_found), Toast.LENGTH_LONG).show();
            } else if (result == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.file_has_no_contacts), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), result + " " + getString(R.string.contacts_restored), Toast.LENGTH_LONG).show();
            }
        }
    }
}
