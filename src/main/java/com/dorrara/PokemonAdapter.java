/*
 * Shows the app's entries in a RecyclerView, sorted by name without regard to case, and reports
 * which one the user taps. It copies the singleton's list when it is built, so DorraRaApp must
 * already be initialised, and later changes to the shared list do not appear here. Each bind sets
 * the image and name and attaches a click handler that forwards the entry to the single registered
 * listener.
 */
package com.dorrara;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PokemonAdapter extends RecyclerView.Adapter<PokemonAdapter.PokemonViewHolder> {

    /**
     * A copy, so that sorting does not reorder the shared list in DorraRaApp.
     */
    private List<Pokemon> mData = new ArrayList<>(DorraRaApp.getInstance().getPokemon());
    private PokemonAdapter.OnPokemonClickListener mListener;

    public PokemonAdapter() {
        // For example, "beta" and "Alpha" sort as "Alpha", "beta". Every name must be non-null.
        Collections.sort(mData, new Comparator<Pokemon>() {
            @Override
            public int compare(Pokemon o1, Pokemon o2) {
                String p1 = o1.name;
                String p2 = o2.name;
                return p1.compareToIgnoreCase(p2);
            }
        });
    }

    @Override
    public PokemonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pokemon_item, parent, false);
        return new PokemonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PokemonViewHolder holder, int position) {
        final Pokemon pokemon = mData.get(position);
        holder.image.setImageResource(pokemon.image);
        holder.name.setText(pokemon.name);

        // Holders are recycled, so the handler is set again on every bind. Each handler captures
        // the entry bound at that position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before a listener is set are ignored.
                if (mListener != null) {
                    mListener.onClick(pokemon);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnPokemonClickListener(PokemonAdapter.OnPokemonClickListener listener) {
        this.mListener = listener;
    }

    public class PokemonViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView image;
        TextView name;

        public PokemonViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            image = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public interface OnPokemonClickListener {
        void onClick(Pokemon pokemon);
    }
}
