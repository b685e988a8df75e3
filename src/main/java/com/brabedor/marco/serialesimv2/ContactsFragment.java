/*
 * Shows the phone's SIM contacts merged with a plain-text archive file kept in the app's external
 * documents directory. The user can save SIM entries to the archive, restore archive entries to
 * the SIM, and share the archive. showContacts is the hub: it reads the SIM through the icc/adn
 * content provider and the archive through readFileContacts, marks each contact by where it was
 * found, and fills the pending lists that saveContacts and restoreContacts consume. Clicks enter
 * through onClick, and loading waits for READ_CONTACTS; the dual-SIM notice and the banner ad each
 * sit behind their own permission request. The lists are shared fields, so save and restore depend
 * on showContacts having run first to create them.
 */
package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is the one click listener for all four of its buttons, and onClick tells them apart
 * by view id.
 */
public class ContactsFragment extends Fragment implements View.OnClickListener {
    /**
     * saveContacts, readFileContacts and shareContactsFile each build the path from
     * getExternalFilesDir(DIRECTORY_DOCUMENTS) plus this name, so changing it moves all three
     * together.
     */
    private final static String FILENAME= "contacts.txt";
    //globals
    List<Contact> simContacts;
    /**
     * Holds SIM contacts that have no exact name-and-number match in the archive. showContacts
     * rebuilds it every time, saveContacts writes it out, and fileSaved clears it after a
     * successful write.
     */
    List<Contact> contactsToBeSavedInArchive;
    /**
     * Holds archive contacts that have no exact match on the SIM. showContacts rebuilds it,
     * restore inserts it, and displayRestoredMessage clears it.
     */
    List<Contact> contactsToBeSavedInSim;
    /**
     * Backs the list on screen: a copy of the SIM list plus the archive-only entries, sorted by
     * name. setRetainInstance keeps it across activity recreation, and onActivityCreated redraws
     * when it still has entries.
     */
    List<Contact> contactsGlobal;
    private Button saveButton, loadButton, restoreButton, shareButton;
    public static final int RESTORE_APPEND=90;
    public static final int RESTORE_REPLACE=91;
    private LinearLayout adLayout;
    private AdView adView;
    /**
     * The ad listener sets this once an ad arrives, and from then on showAds sends no new request.
     * A failed load leaves it false, so the next visible hint tries again.
     */
    private boolean adLoaded=false;
    private ContactsAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Each permission gets its own request code for requestPermissions, so a result can be told
     * apart from the others.
     */
    private final static int REQUEST_PHONE_ACCESS = 0x0A;
    private final static int REQUEST_COARSE_LOCATION = 0x14;
    private final static int REQUEST_READ_CONTACTS = 0x1E;
    private ConstraintLayout mLayout;
    AlertDialog alertDialog;
    /**
     * Preference key in the activity's private preferences; once it is true, checkDualSim no
     * longer shows its dialog.
     */
    private static final String DUAL_SIM_NEVER_SHOW_AGAIN = "dual_sim_never_show_again";
    private static final String TAG = "ContactsFragment";
    /**
     * Assigned in onCreateView, so checkDualSim works only after the view has been created.
     */
    SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // Taken from the activity's layout, not this fragment's view; every Snackbar in this class
        // is anchored to it.
        mLayout = getActivity().findViewById(R.id.main_content);

        saveButton=view.findViewById(R.id.btnSaveContacts);
        restoreButton=view.findViewById(R.id.btnRestoreContacts);
        loadButton=view.findViewById(R.id.btnLoadContacts);
        shareButton=view.findViewById(R.id.btnShareContactsFile);
        shareButton.setOnClickListener(this);
        // Share stays disabled until readFileContacts parses at least one contact from the
        // archive.
        shareButton.setEnabled(false);
        saveButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        loadButton.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.contactsRecycler);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // getPreferences is scoped to the hosting activity, so the dual-SIM choice is shared with
        // anything else that activity stores.
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        //load banner ad
        adView = new AdView(getActivity());
        // The ad view is built here and added to the layout container below, but no request is
        // made until showAds runs.
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded=true;
            }
        });
        adLayout = view.findViewById(R.id.Admob_Layout_Contacts);
        adLayout.addView(adView);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint comes from a paging container; the ad request is made only when this page
        // becomes visible, and only once the fragment is attached and its view created, since
        // the container may send the hint before that.
        if(isVisibleToUser && getView()!=null){
            loadAds(getView());
        }
    }


    /**
     * setRetainInstance(true) keeps this instance, and its lists, when the activity is recreated.
     * If a non-empty list survived, loadContacts rereads the SIM and archive and draws them into
     * the new view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        if(contactsGlobal!=null && contactsGlobal.size()>0){
            loadContacts(getView());
        }
    }

    /**
     * Used only for the dual-SIM notice. Without READ_PHONE_STATE it asks for the permission and
     * returns without showing anything, so the notice appears on a later showContacts once the
     * permission is granted.
     */
    private void loadSim(View view){
        // Check if the READ_PHONE_STATE permission has been granted
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            //  permission has not been granted
            requestPhoneStatePermission();
        } else {
            // permission granted
            checkDualSim(view);
        }
    }

    /**
     * SubscriptionManager needs API 22 (LOLLIPOP_MR1), so older devices never see the dialog. It
     * is shown when more than one subscription is active and the user has not opted out.
     */
    private void checkDualSim(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager manager = SubscriptionManager.from(getContext());
            if(manager.getActiveSubscriptionInfoCount()>1 && !sharedPreferences.getBoolean(DUAL_SIM_NEVER_SHOW_AGAIN, false)){
                alertDialog = new AlertDialog.Builder(getContext()).create();
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dual_sim_contacts_dialog, null);
                alertDialog.setView(dialogView);
                final CheckBox checkBox= dialogView.findViewById(R.id.chkDontShowAgainDualSim);
                TextView tv = dialogView.findViewById(R.id.tvOkDualSim);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The opt-out is saved only if the box is ticked at the moment OK is
                        // tapped; closing the dialog any other way leaves the preference unset.
                        if(checkBox.isChecked()){
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean(DUAL_SIM_NEVER_SHOW_AGAIN, true);
                            editor.apply();
                        }
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * When the system reports that a rationale should be shown, an indefinite Snackbar explains
     * why, with its text allowed up to four lines, and the request goes out only when OK is
     * tapped. Otherwise the permission is asked for at once. Either way the caller has already
     * returned, so the feature runs only on a later call.
     */
    private void requestPhoneStatePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_PHONE_STATE)) {
            // Permission is needed
            Snackbar snackbar = Snackbar.make(mLayout, R.string.permission_phone_state_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_PHONE_ACCESS);
                }
            });
            ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setMaxLines(4);
            snackbar.show();
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_PHONE_ACCESS);
        }
    }

    /**
     * Called from setUserVisibleHint each time the page becomes visible. An ad is requested only
     * once ACCESS_COARSE_LOCATION is granted. Otherwise it asks for the permission and returns, so
     * the ad waits for the next time the page is shown.
     */
    public void loadAds(View view){
        // Check if the ACCESS_COARSE_LOCATION permission has been granted
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //  permission has not been granted
            requestLocationPermission();
        } else {
            // permission granted
            showAds(view);
        }
    }

    /**
     * Follows the same pattern as requestPhoneStatePermission: a Snackbar with an OK action when a
     * rationale is due, otherwise a direct request.
     */
    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Permission is NEEDED
            Snackbar snackbar = Snackbar.make(mLayout, R.string.permission_location_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_COARSE_LOCATION);
                }
            });
            ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setMaxLines(4);
            snackbar.show();
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_COARSE_LOCATION);
        }
    }

    private void showAds(View view) {
        // Sends a request only while no ad has loaded, so repeated visibility changes don't
        // refetch a banner that is already showing.
        if(!adLoaded) {
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
    }

    @Override
    public void onClick(View view) {
        // The ids are compared with the buttons found in onCreateView. The clicked button is
        // passed on as the view, and only loadSim, reached through showContacts, receives it.
        if(view.getId()==loadButton.getId()) {
            loadContacts(view);
        }
        if(view.getId()==saveButton.getId()) {
            saveContacts(view);
        }
        if(view.getId()==restoreButton.getId()) {
            restoreContacts(view);
        }
        if(view.getId()==shareButton.getId()) {
            shareContactsFile(view);
        }
    }

    /**
     * Shares the same file that saveContacts writes, as a content URI rather than a file path.
     */
    private void shareContactsFile(View view) {
        String root=getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).
                getAbsolutePath();
        File file = new File(root,FILENAME);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority must match a FileProvider declared in the manifest whose paths include the
        // documents directory. Otherwise getUriForFile throws IllegalArgumentException.
        Uri myUri = FileProvider.getUriForFile(getContext(), "com.brabedor.marco.serialesimv2.FileProvider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_option)));
    }

    /**
     * There are three cases. With nothing pending it shows an information dialog. With an empty
     * SIM it restores at once. Otherwise it offers Cancel, Append or Replace. Append inserts only
     * the archive-only contacts, so entries already on the SIM are not duplicated.
     */
    private void restoreContacts(final View view) {
        if(contactsToBeSavedInSim.size()>0){
            // For example, with an empty SIM and five archive lines, all five are pending and go
            // to the SIM without a question.
            if(simContacts.size()==0){
                int restoredContactsQty = restore();
                displayRestoredMessage(restoredContactsQty);
            }else{
                alertDialog = new AlertDialog.Builder(getContext()).create();
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_cancel_btn1_btn2, null);
                alertDialog.setView(dialogView);

                Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                Button btn1 = dialogView.findViewById(R.id.btn1);
                Button btn2 = dialogView.findViewById(R.id.btn2);

                TextView tvQuestion=dialogView.findViewById(R.id.textView);
                tvQuestion.setText(R.string.append_or_replace_question);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                btn1.setText(R.string.append);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int restoredContactsQty = restore();
                        displayRestoredMessage(restoredContactsQty);
                        alertDialog.dismiss();
                    }
                });

                btn2.setText(R.string.replace);
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(true);
                        // The count comes from the last showContacts; with 12 entries the message
                        // reads "12 " followed by the will_be_deleted text.
                        builder.setMessage(simContacts.size()+" "+getString(R.string.will_be_deleted));
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteSimContacts();
                                        // The SIM is now empty, so every archive entry goes
                                        // back, including those it held before.
                                        contactsToBeSavedInSim = readFileContacts();
                                        int restoredContactsQty = restore();
                                        displayRestoredMessage(restoredContactsQty);
                                    }
                                });
                        builder.create().show();
                        // The choice dialog closes at once and the confirmation is a separate
                        // dialog. Cancelling the confirmation leaves the SIM untouched.
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setMessage(R.string.no_contact_to_be_restored_in_sim);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Clears the pending list, then showContacts rereads the SIM and the archive and rebuilds
     * every list, so the screen shows what the provider now holds. A count of zero shows
     * restore_unsuccesful instead of a number.
     */
    private void displayRestoredMessage(int restoredContactsQty) {
        contactsToBeSavedInSim.clear();
        showContacts(getView());
        String message;
        if(restoredContactsQty>0){
            message=restoredContactsQty+" "+getString(R.string.contacts_restored);
        }else{
            message=getString(R.string.restore_unsuccesful);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds one ContentValues per pending contact, keyed "tag" and "number" as the icc/adn
     * provider expects on insert, then sends them all in a single bulkInsert and notifies
     * observers of that URI. The number returned is the size of listContent, the number of rows
     * sent, not bulkInsert's result. A NullPointerException anywhere in the block is caught, and
     * the size reached so far is still returned.
     */
    private int restore() {
        Uri uriSIMcontacts = Uri.parse("content://icc/adn");
        ArrayList<ContentValues> listContent= new ArrayList<>();
        try {
            for (Contact contact : contactsToBeSavedInSim) {
                ContentValues values = new ContentValues();
                values.put("tag", contact.getName());
                values.put("number", contact.getNumber());
                listContent.add(values);
            }
            if(listContent.size()>0) {
                ContentValues valuesArray[] = listContent.toArray(new ContentValues[0]);
                getContext().getContentResolver().bulkInsert(uriSIMcontacts, valuesArray);
                getContext().getContentResolver().notifyChange(uriSIMcontacts, null);
            }
        }
        catch (NullPointerException npex) {

        }
        return listContent.size();
    }

    /**
     * Queries every SIM row and deletes each one with a where clause built from its name and
     * number. The query reads the label from the "name" column, while the delete matches it as
     * "tag".
     */
    private void deleteSimContacts() {
        Uri uriSIMcontacts = Uri.parse("content://icc/adn/");
        ContentResolver cr = getContext().getContentResolver();
        Cursor cu = cr.query(uriSIMcontacts, null, null, null, null);
        if (cu.moveToFirst()) {
            do {
                String name = cu.getString(cu.getColumnIndex("name"));
                String phoneNumber = cu.getString(cu.getColumnIndex("number"));

                // the SIM provider parses the where clause itself and ignores selection arguments
                cr.delete(
                        uriSIMcontacts,
                        "tag='" + name
                                + "' AND number="
                                + "'" + phoneNumber + "'", null);
            } while (cu.moveToNext());
        }
        cu.close();
    }

    /**
     * Public, and also called from onActivityCreated with getView(). Without READ_CONTACTS it only
     * starts the request, and the list stays as it was until load is tapped again.
     */
    public void loadContacts(View view){
        // Check if the READ_CONTACTS permission has been granted
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            //  permission has not been granted
            requestReadContactsPermission();
        } else {
            // permission granted
            showContacts(view);
        }
    }

    /**
     * Serialises the pending SIM contacts. For example, Alice 123 and Bob 456 become "Alice,123"
     * and "Bob,456", each followed by the line separator. A missing file is written fresh. An
     * existing file brings up a dialog: Append adds the lines after the current ones, while
     * Replace overwrites the file with only these lines, dropping archive entries that are not on
     * the SIM.
     */
    public void saveContacts(View view){
        if(contactsToBeSavedInArchive.size()>0) {
            // Each archive line is "name,number" plus the platform line separator;
            // readFileContacts splits on the last comma, so a name may hold commas.
            String contactsString = "";

            for (Contact contact : contactsToBeSavedInArchive) {
                contactsString += contact.getName() + "," + contact.getNumber() + System.getProperty("line.separator");
            }

            File root=getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // Creates the documents directory if it is not there yet, so opening the output stream
            // does not fail for lack of a parent.
            root.mkdirs();

            final File file = new File(root, FILENAME);
            // The text is captured before any dialog appears. The showContacts call at the end of
            // this method rebuilds contactsToBeSavedInArchive while the dialog is still open, but
            // what gets written does not change.
            final String content=contactsString;
            if (!file.exists()) { //file not exists
                boolean saved=writeFile(file, content, false);
                fileSaved(saved);
            }else{ //file exists
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.file_exists_append_or_substitute);
                builder.setCancelable(true);
                 // The negative button passes true and the positive button passes false, which map
                 // directly to FileOutputStream's append flag.
                 final boolean append=true;
                builder.setNegativeButton(R.string.append,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean saved=writeFile(file, content, append);
                            fileSaved(saved);
                            // Refreshes after the write so the newly archived contacts show as
                            // being in both places.
                            showContacts(view);
                        }
                });

                builder.setPositiveButton(R.string.replace,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean saved=writeFile(file, content, !append);
                                fileSaved(saved);
                                showContacts(view);
                            }
                    });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            //refresh contacts
            showContacts(view);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.no_contact_to_be_saved_in_archive);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * On success it clears the pending archive list, and the callers' next showContacts rebuilds
     * it from disk. On failure it shows an error dialog and leaves the list unchanged.
     */
    private void fileSaved(boolean saved) {
        if(saved){
            Snackbar.make(mLayout, R.string.file_saved, Snackbar.LENGTH_SHORT).show();
            contactsToBeSavedInArchive.clear();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.file_not_saved);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * getBytes uses the platform default charset, and readFileContacts reads with
     * InputStreamReader's default, so both sides agree on one device. It returns true only when
     * write, flush and close all complete; any IOException, including FileNotFoundException, gives
     * false.
     */
    private boolean writeFile(File file, String content, boolean append) { //append false (default) is rewrite
        try {
            FileOutputStream fOut = new FileOutputStream(file, append);
            fOut.write(content.getBytes());
            fOut.flush();
            fOut.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A missing or unreadable file yields whatever was parsed before the failure (nothing if the
     * file is missing), and share is not enabled in that case.
     */
    private List<Contact> readFileContacts(){
        List<Contact> contactList = new ArrayList<>();
        try {
            String fileName=getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()+"/"+FILENAME;
            FileInputStream fIn= new FileInputStream(new File(fileName));
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String strLine;
            while((strLine=myReader.readLine())!=null){
                // Split on the last comma only; a line without one holds no contact.
                String[] contact_raw=strLine.split(",(?=[^,]*$)", -1);
                if(contact_raw.length<2) continue;
                Contact contact=new Contact();
                contact.setName(contact_raw[0]);
                contact.setNumber(contact_raw[1]);
                contactList.add(contact);
            }
            fIn.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return contactList;
        } catch (IOException e) {
            e.printStackTrace();
            return contactList;
        }
        // This method only ever enables share; only onCreateView disables it.
        if(contactList.size()>0) shareButton.setEnabled(true);
        return contactList;
    }

    /**
     * Reads every row from icc/adn. A NullPointerException, such as from a null cursor or a
     * detached context, is caught, and the contacts collected so far are returned.
     */
    private List<Contact> readSimContacts() {
        List<Contact> contactList = new ArrayList<>();
        try {
            Uri uriSIMcontacts = Uri.parse("content://icc/adn");
            Cursor cursorSIM = getContext().getContentResolver().query(uriSIMcontacts, null, null, null, null);
            String name, number;
            while (cursorSIM.moveToNext()) {
                name = cursorSIM.getString(cursorSIM.getColumnIndex("name"));
                number = cursorSIM.getString(cursorSIM.getColumnIndex("number"));

                // The "|" character is stripped from names before they are compared with archive
                // entries.
                if(name != null) name = name.replace("|", "");
                if(number != null) number.replaceAll("\\D","");
                if(number != null) number.replaceAll("&","");
                // A row with a number but no name uses the number as its name, and a row without a
                // number is dropped. Every kept contact therefore has non-null name and number,
                // which the sort and the equals checks depend on.
                if(name == null && number != null) name=number;
                if(name != null && number != null){
                    Contact contact=new Contact();
                    contact.setName(name);
                    contact.setNumber(number);
                    contactList.add(contact);
                }
            }

            cursorSIM.close();
        }
        catch (NullPointerException npex) {

        }
        return contactList;
    }

    /**
     * Rebuilds all state from scratch: it reads the SIM, copies it into contactsGlobal, reads the
     * archive, classifies each side against the other, sorts, and attaches a new adapter.
     */
    private void showContacts(View view) {

        //reload from sim
        simContacts = readSimContacts();
        contactsToBeSavedInSim=new ArrayList<>();
        contactsToBeSavedInArchive=new ArrayList<>();
        // contactsGlobal is a copy, so the archive entries added to it below leave simContacts
        // holding the SIM's entries alone.
        contactsGlobal = new ArrayList<>(simContacts);

        //then reload from file
        final List<Contact> savedContacts=readFileContacts();


        // An empty result covers a missing file, an unreadable file and a file with no valid
        // lines. In each case every SIM contact becomes pending for the archive and nothing is
        // pending for the SIM.
        if(savedContacts.size()<1) { //se mancasse il file
            for(Contact contact:simContacts){
                contact.setIsInSim(true);
                contact.setIsInArchive(false);
                contactsToBeSavedInArchive.add(contact);
            }
        }else {
            for (Contact contact : simContacts) {
                contact.setIsInSim(true);
                // Matching is exact on both fields. "Bob"/"123" on the SIM and "bob"/"123" in the
                // archive count as different, so each side lists the other's entry as pending.
                if (contactIsInArchive(savedContacts, contact)) {
                    contact.setIsInArchive(true);
                } else {
                    contact.setIsInArchive(false);
                    contactsToBeSavedInArchive.add(contact);
                }
            }

            for(Contact contact:savedContacts){
                contact.setIsInArchive(true);
                if(contactIsInSim(simContacts, contact)){
                    contact.setIsInSim(true);
                }else{
                    contact.setIsInSim(false);
                    contactsToBeSavedInSim.add(contact);
                    // Only archive-only contacts are added, so a contact found in both places
                    // appears once, as its SIM copy.
                    contactsGlobal.add(contact);
                }
            }
        }

        //sort
        Collections.sort(contactsGlobal, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                // The sort ignores case, so "alice" and "Bob" order as alice, Bob.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        adapter = new ContactsAdapter(contactsGlobal,getContext());
        recyclerView.setAdapter(adapter);
        // Save and restore are only ever enabled here, never disabled, so they stay enabled even
        // after the list becomes empty.
        if(contactsGlobal.size()>0){
            saveButton.setEnabled(true);
            restoreButton.setEnabled(true);
        }
        // The condition means API 22 and up, the level checkDualSim needs. The check runs after
        // every refresh, including those that follow save and restore.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadSim(view);
        }
    }

    /**
     * Scans the whole list without stopping early and needs both name and number to be equal.
     * showContacts calls it once per SIM contact, so the cost grows with the product of the two
     * list sizes.
     */
    public boolean contactIsInArchive(List<Contact> savedContacts, Contact contact) {
        boolean isInArchive=false;
        for(Contact savedContact:savedContacts) {
            if (savedContact.getName().equals(contact.getName()) &&
                    savedContact.getNumber().equals(contact.getNumber())) isInArchive=true;
        }
        return isInArchive;
    }

    /**
     * Mirrors contactIsInArchive: an exact match on both name and number, with the whole SIM list
     * scanned for each archive contact.
     */
    public boolean contactIsInSim(List<Contact> simContacts, Contact contact) {
        boolean isInSim=false;
        for(Contact simContact:simContacts) {
            if (simContact.getName().equals(contact.getName()) &&
                    simContact.getNumber().equals(contact.getNumber())) isInSim=true;
        }
        return isInSim;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same rationale-then-request pattern as the other two permissions, using
     * REQUEST_READ_CONTACTS. It is reached only from loadContacts.
     */
    private void requestReadContactsPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            Snackbar snackbar = Snackbar.make(mLayout, R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_READ_CONTACTS);
                }
            });
            ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setMaxLines(4);
            snackbar.show();
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_READ_CONTACTS);
        }
    }

}
