/*
 * Drives the thermal palette and blending controls of a screen. The constructor binds the views
 * under the root, loads the stored palette and blending ratio from ThermalSettingsModel, and fills
 * a horizontal palette list. Tapping the palette header swaps it for the list; choosing a palette
 * stores it, refreshes the header and the list marking, and reports it. The blending slider shows
 * its percentage live, reports a 0 to 1 fraction, and saves the value when a drag ends. Whether
 * the slider shows is re-checked whenever the palette or the eye toggle changes.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.view.VerticalSlider;

import java.util.List;

public class PaletteUIController {

    /**
     * Callbacks for a chosen palette and for the palette list being opened and closed.
     */
    public interface PaletteListener {

        void onPaletteSelected(Palette palette);

        void onPaletteListDisplayed();

        void onPaletteListHidden();
    }

    /**
     * Callbacks for the blending ratio, given as a fraction from 0 to 1, and for the visible-only
     * toggle.
     */
    public interface BlendingListener {

        void onBlendingChanged(@FloatRange(from = 0.0, to = 1.0) float blending);

        void onVisibleOnly(boolean visibleOnly);
    }

    @NonNull
    PaletteListAdapter.OnPaletteSelectedListener mOnPaletteSelectedListener = new PaletteListAdapter.OnPaletteSelectedListener() {
        @Override
        public void onPaletteSelected(Palette palette) {
            //set current palette
            mThermalSettingsModel.getPalettePreferences().setPalette(palette);

            mPaletteView.setPalette(palette);

            mPaletteSelectionAdapter.setCurrentPalette(palette);

            mCurrentPalette = palette;

            // Must come after mCurrentPalette is assigned, since it reads that palette's blending
            // mode.
            updateSlider();

            if (mPaletteListener != null) {
                mPaletteListener.onPaletteSelected(palette);
            }
        }
    };


    /**
     * Palette header field
     */
    @NonNull
    private View mPaletteLayout;

    @NonNull
    private PaletteView mPaletteView;

    /**
     * Blending settings fields
     */
    @NonNull
    private View mBlendingLayout;

    @NonNull
    private TextView mBlendingValue;

    @NonNull
    private VerticalSlider mBlendingSlider;

    @NonNull
    private ToggleButton mBlendingEye;

    /**
     * Palette menu fields
     */
    @Nullable
    private final View mPaletteSelectionView;

    @NonNull
    private final View mPaletteWaitWheel;

    @Nullable
    private PaletteListAdapter mPaletteSelectionAdapter;

    @NonNull
    private ThermalSettingsModel mThermalSettingsModel;

    @Nullable
    private BlendingListener mBlendingListener;

    @Nullable
    private PaletteListener mPaletteListener;

    /**
     * Palette read from preferences at construction and replaced on each selection; it drives the
     * header preview and the slider rule.
     */
    @NonNull
    private Palette mCurrentPalette;

    /**
     * Mirrors the eye toggle; when true the slider is hidden whatever the palette.
     */
    private boolean mVisibleOnly;

    public PaletteUIController(@NonNull Context context,
                               @NonNull ViewGroup rootView,
                               @NonNull ThermalSettingsModel thermalSettingsModel) {
        // get palette selection view and palette layout
        mPaletteSelectionView = rootView.findViewById(R.id.palette_selection);
        mPaletteLayout = rootView.findViewById(R.id.palette_layout);
        mPaletteView = (PaletteView) rootView.findViewById(R.id.palette);
        // get blending views
        mBlendingLayout = rootView.findViewById(R.id.blending);
        mBlendingValue = (TextView) rootView.findViewById(R.id.blending_value);
        mBlendingSlider = (VerticalSlider) rootView.findViewById(R.id.blending_slider);
        mBlendingEye = (ToggleButton) rootView.findViewById(R.id.blending_eye);
        // configure recycler view
        RecyclerView paletteSelectionRecyclerView = (RecyclerView) rootView.findViewById(R.id.palette_list);
        LinearLayoutManager paletteSelectionLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        paletteSelectionRecyclerView.setLayoutManager(paletteSelectionLayoutManager);
        // get wait wheel
        mPaletteWaitWheel = rootView.findViewById(R.id.palette_wait_wheel);
        // configure models
        mThermalSettingsModel = thermalSettingsModel;
        mCurrentPalette = thermalSettingsModel.getPalettePreferences().getPalette();
        // The list content comes from ThermalDataController; the adapter is given this
        // controller's selection listener.
        List<Palette> palettes = ThermalDataController.preparePalettes(context);
        mPaletteSelectionAdapter = new PaletteListAdapter(palettes, mOnPaletteSelectedListener);
        paletteSelectionRecyclerView.setAdapter(mPaletteSelectionAdapter);

        //Set defaults for views
        mPaletteWaitWheel.setVisibility(View.GONE);
        mPaletteView.setPalette(mCurrentPalette);
        mPaletteView.setVisibility(View.VISIBLE);
        mPaletteLayout.setVisibility(View.VISIBLE);

        mPaletteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaletteSelection();
            }
        });

        mPaletteSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePaletteSelection();
            }
        });

        mBlendingSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int percentage, boolean fromUser) {
                onBlendingRatioChanged(percentage);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The preference is written once per drag instead of on each step, while the listener
            // still hears each step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Save value
                mThermalSettingsModel.getBlendingPreferences().setBlendingRatio(seekBar.getProgress());
            }
        });

        // The stored ratio is applied to the slider and label before any BlendingListener exists,
        // so here only the text changes; setBlendingListener later pushes the stored value itself.
        int currentBlendingRatio = mThermalSettingsModel.getBlendingPreferences().getBlendingRatio();
        mBlendingSlider.setProgress(currentBlendingRatio);
        onBlendingRatioChanged(currentBlendingRatio);

        mBlendingEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag must be set before updateSlider, which reads it.
                mVisibleOnly = isChecked;
                updateSlider();
                if (mBlendingListener != null) {
                    mBlendingListener.onVisibleOnly(mVisibleOnly);
                }
            }
        });

        mBlendingLayout.setVisibility(View.VISIBLE);
        mBlendingSlider.setVisibility(View.VISIBLE);
        updateSlider();
    }

    /**
     * Reports the current palette to a new listener at once, so it starts in step with the header.
     */
    public void setPaletteListener(@Nullable PaletteListener paletteListener) {
        mPaletteListener = paletteListener;
        if (mPaletteListener != null) {
            mPaletteListener.onPaletteSelected(mCurrentPalette);
        }
    }

    public void setBlendingListener(@Nullable BlendingListener blendingListener) {
        mBlendingListener = blendingListener;
        if (mBlendingListener != null) {
            int blendingRatio = mThermalSettingsModel.getBlendingPreferences().getBlendingRatio();
            // Uses the stored ratio, not the slider position; for example a stored 75 is reported
            // as 0.75, which can differ from the slider in the middle of a drag.
            float blending = blendingRatio / 100f;
            mBlendingListener.onBlendingChanged(blending);
        }
    }

    private void onBlendingRatioChanged(@IntRange(from = 0, to = 100) int blendingRatio) {
        mBlendingValue.setText(Integer.toString(blendingRatio) + "%");
        float blending = blendingRatio / 100f;
        if (mBlendingListener != null) {
            mBlendingListener.onBlendingChanged(blending);
        }
    }

    /**
     * Hides the header and the blending controls while the list is open, and marks the current
     * palette in the list again.
     */
    private void showPaletteSelection() {
        mPaletteLayout.setVisibility(View.GONE);
        mPaletteSelectionView.setVisibility(View.VISIBLE);
        mBlendingLayout.setVisibility(View.GONE);
        if (mPaletteSelectionAdapter != null) {
            mPaletteSelectionAdapter.setCurrentPalette(mCurrentPalette);
            mPaletteWaitWheel.setVisibility(View.GONE);
        } else {
            mPaletteWaitWheel.setVisibility(View.VISIBLE);
        }
        if (mPaletteListener != null) {
            mPaletteListener.onPaletteListDisplayed();
        }
    }

    /**
     * Restores the header and the blending controls that showPaletteSelection hid.
     */
    private void hidePaletteSelection() {
        mPaletteLayout.setVisibility(View.VISIBLE);
        mPaletteSelectionView.setVisibility(View.GONE);
        mBlendingLayout.setVisibility(View.VISIBLE);
        if (mPaletteListener != null) {
            mPaletteListener.onPaletteListHidden();
        }
    }

    private void updateSlider() {
        // the slider is only shown for blending mode 0 when the visible-only mode is off
        if (mCurrentPalette.getBlendingMode() == Palette.BLENDING_MODE_AVERAGE && !mVisibleOnly) {
            showSlider();
        } else {
            hideSlider();
        }
    }

    private void showSlider() {
        mBlendingSlider.setEnabled(true);
        mBlendingSlider.setVisibility(View.VISIBLE);
        mBlendingValue.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the slider's and label's space in the layout, so nearby
     * views do not move.
     */
    private void hideSlider() {
        mBlendingSlider.setEnabled(false);
        mBlendingSlider.setVisibility(View.INVISIBLE);
        mBlendingValue.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-applies the slider rule, since the blending controls may reappear with a palette or eye
     * state that hides the slider; the palette list is not reopened.
     */
    public void show() {
        mPaletteLayout.setVisibility(View.VISIBLE);
        updateSlider();
        mBlendingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also closes the palette list if it was open.
     */
    public void hide() {
        mPaletteLayout.setVisibility(View.GONE);
        mPaletteSelectionView.setVisibility(View.GONE);
        mBlendingLayout.setVisibility(View.GONE);
    }

    public void setEnabled(boolean enabled) {
        // While the eye is checked the slider stays disabled whatever the argument; the eye toggle
        // and the palette header follow the argument directly.
        if (mBlendingEye.isChecked())
            mBlendingSlider.setEnabled(false);
        else
            mBlendingSlider.setEnabled(enabled);
        mBlendingEye.setEnabled(enabled);
        mPaletteLayout.setEnabled(enabled);
    }
}
