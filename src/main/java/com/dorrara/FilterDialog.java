/*
 * Shows the species list as a three-column grid in a dialog; a tap on any entry passes that
 * species to the listener given through setListener and then closes the dialog. The listener is
 * read only at tap time, so it can be set before or after the view is built.
 */
package com.dorrara;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FilterDialog extends DialogFragment {

    private PokemonAdapter.OnPokemonClickListener mListener;

    public void setListener(PokemonAdapter.OnPokemonClickListener listener) {
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.dialog_filter, container, false);
        PokemonAdapter adapter = new PokemonAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        adapter.setOnPokemonClickListener(new PokemonAdapter.OnPokemonClickListener() {
            @Override
            public void onClick(Pokemon pokemon) {
                // With no listener set, a tap still closes the dialog but reports nothing.
                if (mListener != null) {
                    mListener.onClick(pokemon);
                }
                dismiss();
            }
        });
        return recyclerView;
    }
}
