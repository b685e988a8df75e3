/*
 * Shows a list of Contact objects in a RecyclerView. onCreateViewHolder inflates a card and caches
 * its four views in a holder, and onBindViewHolder fills those views from the contact at the given
 * position. The adapter keeps the list it was given, so the item count follows that list, but the
 * adapter sends no change notifications itself.
 */
package com.brabedor.marco.serialesimv2;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter {

    private static final int WHITE = Color.WHITE;
    private static final int BLACK = Color.BLACK;

    private List<Contact> contactItems;
    private Context mContext;

    private RecyclerView.LayoutManager layoutManager;

    public ContactsAdapter(List<Contact> contactItems, Context mContext){
        this.contactItems = contactItems;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False for attachToRoot, since the RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_card_layout, parent, false);
        return new ContactCardItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Contact item = getItem(position);
        // This cast holds because onCreateViewHolder only creates ContactCardItemHolder instances.
        ContactCardItemHolder cardHolder = (ContactCardItemHolder) holder;
        cardHolder.tvName.setText(item.getName());
        cardHolder.tvNumber.setText(item.getNumber());

        // Holders are reused, so both branches must set an image, or a recycled card would keep
        // the previous contact's icon; for example, true shows drawable v and false shows drawable
        // x.
        if (item.getIsInSim()) {
            cardHolder.imageViewSavedSim.setImageResource(R.drawable.v);
        } else {
            cardHolder.imageViewSavedSim.setImageResource(R.drawable.x);
        }

        if (item.getIsInArchive()) {
            cardHolder.imageViewSavedArchive.setImageResource(R.drawable.v);
        } else {
            cardHolder.imageViewSavedArchive.setImageResource(R.drawable.x);
        }

    }

    private Contact getItem(int position) {
        // A position outside 0 to getItemCount()-1 makes List.get throw IndexOutOfBoundsException.
        return contactItems.get(position);
    }

    @Override
    public int getItemCount() {
        return contactItems.size();
    }

    /**
     * Finds the card's views once when the holder is created, so binding a row needs no view
     * lookups.
     */
    private class ContactCardItemHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvNumber;
        ImageView imageViewSavedSim;
        ImageView imageViewSavedArchive;

        ContactCardItemHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvNumber = view.findViewById(R.id.tvNumber);
            imageViewSavedSim = view.findViewById(R.id.imageViewSavedSim);
            imageViewSavedArchive = view.findViewById(R.id.imageViewSavedArchive);
        }
    }
}
