/*
 * Lists each SIM in a RecyclerView with its raw ICCID and a corrected form, and adds a banner ad
 * once coarse location is granted. onCreateView asks for location or shows the ad, and fills the
 * list at once if phone state and location are both granted. Otherwise the read button calls
 * loadSerials, which asks for the missing permission first. Requests go through the activity, so
 * results for codes 10 and 20 arrive at MainActivity.onRequestPermissionsResult, which passes them
 * to the superclass. showSerials uses SubscriptionManager on API 22 and up and TelephonyManager
 * below, passing each serial through correctSerial.
 */
package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class SerialFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SerialFragment";
    /**
     * Request codes for the two single-permission requests; MainActivity's handler does not match
     * either one.
     */
    private static final int REQUEST_PHONE_ACCESS = 10;
    private static final int REQUEST_COARSE_LOCATION = 20;
    public static String defaultSimName;
    public static boolean isMultiSimEnabled;
    /**
     * Static, so it is shared by all instances. The adapter and the list belong to each instance,
     * so a destroyed view and its activity are not kept past the fragment.
     */
    private static ArrayList<String> data;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Anchor for the rationale Snackbars, taken from the activity's main_content view rather than
     * the fragment's own layout.
     */
    private ConstraintLayout mLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_serial, container, false);

        // Looked up on the activity, so the activity layout must already contain main_content when
        // the view is created.
        mLayout = getActivity().findViewById(R.id.main_content);

        Button button = v.findViewById(R.id.readSerialButton);
        button.setOnClickListener(this);

        // Creating the view can send a location permission request through loadAds.
        loadAds(v);

        recyclerView = v.findViewById(R.id.serialRecycler);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The RecyclerView's size does not depend on its contents, so adapter changes do not
        // relayout its parent.
        recyclerView.setHasFixedSize(true);

        // Serials are read here only when both permissions exist, so creating the view never sends
        // a phone-state request itself.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            loadSerials(v);
        }

        return v;
    }

    /**
     * Adds the banner only when coarse location is granted; otherwise it requests the permission
     * and shows nothing. The banner then appears only on a later loadAds call.
     */
    public void loadAds(View v) {
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            showAds(v);
        }
    }

    /**
     * When a rationale is due, a Snackbar stays on screen until its OK action sends the request;
     * otherwise the request is sent at once.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar snackbar = Snackbar.make(mLayout, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                        }
                    });

            // The Snackbar text is allowed four lines so a longer rationale fits.
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(4);
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        }
    }

    /**
     * Same flow as requestLocationPermission, for phone state under REQUEST_PHONE_ACCESS.
     */
    private void requestPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            Snackbar snackbar = Snackbar.make(mLayout, R.string.permission_phone_state_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_ACCESS);
                        }
                    });
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(4);
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_ACCESS);
        }
    }

    /**
     * Each call creates a new AdView, appends it to Admob_Layout_Serial and starts loading it.
     */
    private void showAds(View v) {
        AdView mAdView = new AdView(getActivity());
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        mAdView.setAdSize(AdSize.BANNER);
        LinearLayout adMobLayout = v.findViewById(R.id.Admob_Layout_Serial);
        adMobLayout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest); // Start loading the ad in the background.
    }

    /**
     * Builds the SimCard list and installs a new CustomAdapter over it. With no active
     * subscriptions, an OK dialog reports this and the adapter is still set, with an empty list.
     */
    private void showSerials(View view) {
        ArrayList<SimCard> simCardArrayList = new ArrayList<>();
        // Greater than LOLLIPOP means API 22 and up, where SubscriptionManager can list every
        // active SIM.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {//Lollipop MR1 and newer
            SubscriptionManager subscriptionManager = SubscriptionManager.from(getContext());
            // A null list selects the no-SIM dialog branch.
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfoList != null) {
                //Loop il cards info
                for (SubscriptionInfo sim : subscriptionInfoList) {
                    SimCard simCard = new SimCard();
                    String serialNumber = sim.getIccId();
                    String correctedSerialNumber = correctSerial(serialNumber);
                    simCard.setSerialNumber(serialNumber);
                    simCard.setCorrectedSerialNumber(correctedSerialNumber);
                    simCard.setCarrierName(sim.getCarrierName().toString());
                    // The subscription's own slot index starts at 0, while the legacy path below
                    // uses 1.
                    simCard.setSimSlot(sim.getSimSlotIndex());
                    simCard.setSimName(sim.getDisplayName().toString());
                    simCardArrayList.add(simCard);
                }
            } else {
                //No sim card found
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage(R.string.no_sim_card_found);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            //Legacy code
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Below API 22 without phone state, this returns before touching the adapter, so the
            // list keeps what it showed before.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String serialNumber = telephonyManager.getSimSerialNumber();
            String correctedSerialNumber = correctSerial(serialNumber);
            SimCard simCard = new SimCard();
            // The legacy path knows a single SIM. No SIM name is set, so getSimName returns null
            // for it.
            simCard.setSimSlot(1);
            simCard.setSerialNumber(serialNumber);
            simCard.setCorrectedSerialNumber(correctedSerialNumber);
            simCard.setCarrierName(telephonyManager.getNetworkOperatorName());
            simCardArrayList.add(simCard);
        }

        // A new adapter replaces the previous one on every call instead of updating it.
        adapter = new CustomAdapter(simCardArrayList, getContext());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Checks phone state first, then coarse location, and asks for only one of them per call. The
     * list is built only when both are granted.
     */
    public void loadSerials(View view) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPhoneStatePermission();
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                showSerials(view);
            }
        }
    }

    /**
     * Same correction as MainActivity.leggiSeriale, without the change flags. Example: a
     * 21-character serial starting 893901 with '0' at index 6 drops that '0' to 20 characters,
     * then truncation keeps the first 19. Serials of 19 characters or fewer come back unchanged.
     */
    public String correctSerial(String serialNumber) {
        // A SIM that reports no serial has none to correct.
        if (serialNumber == null) return null;
        // Long serials with prefix 893901 lose a '0' at position 6
        if (serialNumber.startsWith("893901")) {
            if (serialNumber.length() > 19) {
                char[] c = serialNumber.toCharArray();
                serialNumber = "";
                for (int i = 0; i < c.length; i++) {
                    if (i != 6)
                        serialNumber = serialNumber + c[i];
                    else {
                        if (c[i] != '0') {
                            serialNumber = serialNumber + c[i];
                        }
                    }
                }
            }
        }

        // Serials still longer than 19 characters are truncated
        if (serialNumber.length() > 19) {
            int length;
            if (Character.isLowSurrogate(serialNumber.charAt(19))) {
                length = 18;
            } else {
                length = 19;
            }
            serialNumber = serialNumber.substring(0, Math.min(serialNumber.length(), length));
        }
        return serialNumber;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.readSerialButton) {
            // getView() is the root returned by onCreateView, so loadSerials receives the same
            // view it gets at creation.
            loadSerials(getView());
        }
    }
}
