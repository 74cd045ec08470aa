/*
 * Shows a list of palettes in a RecyclerView, one row per palette with its name and a PaletteView
 * preview. The current palette is matched by name; its row is marked selected and its name gets a
 * green background. A click on a row reports that row's palette to the listener given at
 * construction. setCurrentPalette and setEnabled redraw every row with notifyDataSetChanged.
 */
package com.renrinix.freeflight.thermal.ui;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.thermal.palette.Palette;

import java.util.List;

public class PaletteListAdapter extends RecyclerView.Adapter<PaletteListAdapter.PaletteHolder> {

    private static final String TAG = "PaletteListAdapter";

    @NonNull
    private final List<Palette> mPalettes;

    @Nullable
    private OnPaletteSelectedListener mListener;

    /**
     * Name of the current palette, since rows are compared by name() rather than by reference; it
     * stays null, and no row is marked, until setCurrentPalette gets a non-null palette.
     */
    @Nullable
    private String mCurrentPalette;

    /**
     * Applied to every row's layout, as both enabled and clickable, each time a row is bound.
     */
    private boolean mEnabled = true;

    public PaletteListAdapter(@NonNull List<Palette> palettes, @Nullable OnPaletteSelectedListener listener) {
        mPalettes = palettes;
        mListener = listener;
    }

    @Override
    public PaletteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thermal_palette_list_row, parent, false);
        return new PaletteHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(PaletteHolder holder, int position) {
        Palette palette = mPalettes.get(position);
        // A null stored name marks no row; otherwise a row is current only when its palette's name
        // equals the stored one.
        boolean current = mCurrentPalette != null && mCurrentPalette.equals(palette.name());
        holder.bindPalette(palette, mListener, current, mEnabled);
    }

    @Override
    public int getItemCount() {
        return mPalettes.size();
    }

    public void setCurrentPalette(@Nullable Palette currentPalette) {
        // A null argument is ignored: the previous palette stays marked and nothing is redrawn.
        if (currentPalette != null) {
            mCurrentPalette = currentPalette.name();
            notifyDataSetChanged();
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        notifyDataSetChanged();
    }

    public interface OnPaletteSelectedListener {

        void onPaletteSelected(Palette palette);
    }

    /**
     * Holds one row's views and the palette last bound to it, so a click reports the palette the
     * row shows now, even after the row is recycled.
     */
    public static class PaletteHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private OnPaletteSelectedListener mListener;

        private TextView mNameView;

        private PaletteView mPaletteView;

        private View mRowLayout;

        private Palette mPalette;

        public PaletteHolder(View itemView) {
            super(itemView);
            mRowLayout = itemView.findViewById(R.id.row_layout);
            mNameView = (TextView) itemView.findViewById(R.id.name);
            mPaletteView = (PaletteView) itemView.findViewById(R.id.palette);
            // The click listener sits on the item view; bindPalette toggles enabled and clickable
            // on the row_layout view found inside it.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick");
            // Nothing is reported before the first bind or when no listener was given.
            if (mPalette != null && mListener != null) {
                mListener.onPaletteSelected(mPalette);
            }
        }

        public void bindPalette(Palette palette, OnPaletteSelectedListener listener, boolean current, boolean enabled) {
            mPalette = palette;
            mListener = listener;
            mNameView.setText(palette.name());
            mPaletteView.setPalette(palette);
            mRowLayout.setSelected(current);
            if (current) {
                mNameView.setBackgroundColor(Color.GREEN);
            } else {
                mNameView.setBackgroundColor(Color.TRANSPARENT);
            }
            mRowLayout.setEnabled(enabled);
            mRowLayout.setClickable(enabled);
        }
    }
}
