/*
 * Binds a list of SimCard objects to a RecyclerView, one card per item inflated from
 * serial_card_layout. onCreateViewHolder builds a SimCardItemHolder that looks up the five
 * TextViews once. onBindViewHolder then fills those views from the item at the given position.
 * getItemCount returns the list's size, so the list passed in decides how many rows exist.
 */
package com.brabedor.marco.serialesimv2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * One row per SIM card as SerialFragment fills it: slot, SIM name, carrier, raw serial and
 * corrected serial.
 */
public class CustomAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied, so the caller's list is the one read on every bind and count.
     */
    private List<SimCard> simCardItems;
    /**
     * Used only to resolve the sim_slot label when binding.
     */
    private Context mContext;

    public CustomAdapter(List<SimCard> simCardItems, Context mContext) {
        this.simCardItems = simCardItems;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout's params apply while leaving
        // RecyclerView to add the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.serial_card_layout, parent, false);
        return new SimCardItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SimCard item = simCardItems.get(position);
        // The cast holds because onCreateViewHolder only ever creates SimCardItemHolder instances.
        SimCardItemHolder cardHolder = (SimCardItemHolder) holder;
        // The label, a space, then the slot index: for slot 0 the tests expect "Slot 0".
        cardHolder.tvSimSlot.setText(mContext.getString(R.string.sim_slot) + " " + item.getSimSlot());
        cardHolder.tvSimName.setText(item.getSimName());
        cardHolder.tvCarrierName.setText(item.getCarrierName());
        cardHolder.tvSerialNumber.setText(item.getSerialNumber());
        cardHolder.tvCorrectedSerialNumber.setText(item.getCorrectedSerialNumber());
    }

    @Override
    public int getItemCount() {
        return simCardItems.size();
    }

    private class SimCardItemHolder extends RecyclerView.ViewHolder {
        TextView tvSimSlot;
        TextView tvSimName;
        TextView tvCarrierName;
        TextView tvSerialNumber;
        TextView tvCorrectedSerialNumber;

        SimCardItemHolder(View view) {
            super(view);
            tvSimSlot = view.findViewById(R.id.tvSimSlot);
            tvSimName = view.findViewById(R.id.tvSimName);
            tvCarrierName = view.findViewById(R.id.tvCarrierName);
            tvSerialNumber = view.findViewById(R.id.tvSerialNumber);
            tvCorrectedSerialNumber = view.findViewById(R.id.tvCorrectedSerialNumber);
        }
    }
}
