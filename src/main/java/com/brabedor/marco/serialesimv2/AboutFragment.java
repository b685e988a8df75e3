/*
 * Shows the fragment_about layout as this fragment's view, with no state and no use of arguments
 * or saved state.
 */
package com.brabedor.marco.serialesimv2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends Fragment {
    private static final String TAG = "AboutFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // system.
        return inflater.inflate(R.layout.fragment_about,container,false);
    }
}
