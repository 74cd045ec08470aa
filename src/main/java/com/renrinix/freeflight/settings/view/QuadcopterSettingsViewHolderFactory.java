/*
 * Builds the list rows of the settings screen, one row kind per entry kind. A list adapter first
 * maps each entry to a view type with getViewType, then inflates the matching holder with
 * createViewHolder, then calls bind on it. bind fills the row from the entry's last read value and
 * wires the row's widget so that user changes go back through the entry's sendValue. Each bind
 * first detaches the old listener, because rows are recycled across entries and setting the widget
 * state must not send a value.
 */
package com.renrinix.freeflight.settings.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.settings.model.BooleanSettingsEntry;
import com.renrinix.freeflight.settings.model.BoundedStateSettingsEntry;
import com.renrinix.freeflight.settings.model.RadioButtonSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.util.DoubleBoundedState;

/**
 * Makes the rows of the settings entry list, one kind of row for each kind of entry.
 */
public class QuadcopterSettingsViewHolderFactory {

    /**
     * getViewType and createViewHolder must agree on these numbers. A new entry kind needs a
     * constant, a branch in both methods and a holder.
     */
    public static final int VIEW_TYPE_RADIO = 0;
    public static final int VIEW_TYPE_BOOLEAN = 1;
    public static final int VIEW_TYPE_BOUNDED = 2;

    /**
     * A row showing one entry.
     */
    public abstract static class SettingsEntryViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        protected final TextView mTitleView;

        protected SettingsEntryViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.text_setting_title);
        }

        /**
         * Sets only the title. Subclasses call it first and then cast the entry to the kind their
         * view type was chosen for.
         */
        public void bind(@NonNull SettingsEntry<?, ?, ?, ?> entry) {
            mTitleView.setText(entry.getTitle());
        }
    }

    /**
     * Any entry that is none of the three kinds, such as a direct SettingsEntry subclass, throws
     * instead of getting a row.
     */
    public int getViewType(@NonNull SettingsEntry<?, ?, ?, ?> entry) {
        if (entry instanceof RadioButtonSettingsEntry) {
            return VIEW_TYPE_RADIO;
        } else if (entry instanceof BooleanSettingsEntry) {
            return VIEW_TYPE_BOOLEAN;
        } else if (entry instanceof BoundedStateSettingsEntry) {
            return VIEW_TYPE_BOUNDED;
        }
        throw new IllegalArgumentException("unknown settings entry " + entry.getClass());
    }

    @NonNull
    public SettingsEntryViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_RADIO:
                return new RadioViewHolder(inflater.inflate(R.layout.settings_entry_radio, parent, false));
            case VIEW_TYPE_BOOLEAN:
                return new BooleanViewHolder(inflater.inflate(R.layout.settings_entry_boolean, parent, false));
            case VIEW_TYPE_BOUNDED:
                return new BoundedViewHolder(inflater.inflate(R.layout.settings_entry_bounded, parent, false));
            default:
                throw new IllegalArgumentException("unknown view type " + viewType);
        }
    }

    private static class RadioViewHolder extends SettingsEntryViewHolder {

        @NonNull
        private final RadioGroup mRadioGroup;

        RadioViewHolder(@NonNull View itemView) {
            super(itemView);
            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group_setting);
        }

        @Override
        public void bind(@NonNull SettingsEntry<?, ?, ?, ?> entry) {
            super.bind(entry);
            final RadioButtonSettingsEntry<?, ?> radioEntry = (RadioButtonSettingsEntry<?, ?>) entry;
            // A recycled row may still hold another entry's buttons, so the group is emptied and
            // rebuilt on every bind.
            mRadioGroup.setOnCheckedChangeListener(null);
            mRadioGroup.removeAllViews();
            for (final RadioButtonSettingsEntry.SettingsRadioButton button : radioEntry.getButtons()) {
                final RadioButton radioButton = new RadioButton(itemView.getContext());
                // RadioGroup tracks the checked button by id, so each button needs a unique id for
                // checking one to uncheck the others.
                radioButton.setId(View.generateViewId());
                radioButton.setText(button.getLabel());
                mRadioGroup.addView(radioButton);
                // A null value, before the first update, leaves every button unchecked.
                if (radioEntry.getValue() != null && radioEntry.getValue() == button.getValue()) {
                    radioButton.setChecked(true);
                }
                // A click listener instead of a checked-change listener means that setChecked
                // during bind never sends a value, and only user clicks do.
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radioEntry.sendValue(button.getValue());
                    }
                });
            }
        }
    }

    private static class BooleanViewHolder extends SettingsEntryViewHolder {

        @NonNull
        private final Switch mSwitch;

        BooleanViewHolder(@NonNull View itemView) {
            super(itemView);
            mSwitch = (Switch) itemView.findViewById(R.id.switch_setting);
        }

        @Override
        public void bind(@NonNull SettingsEntry<?, ?, ?, ?> entry) {
            super.bind(entry);
            final BooleanSettingsEntry<?, ?> booleanEntry = (BooleanSettingsEntry<?, ?>) entry;
            final boolean checked = Boolean.TRUE.equals(booleanEntry.getValue());
            // Detaching first keeps setChecked on a recycled row from sending the shown value back
            // to the device.
            mSwitch.setOnCheckedChangeListener(null);
            mSwitch.setChecked(checked);
            // The label follows the value read at bind time. A toggle changes it only once the row
            // is bound again after the next update.
            mSwitch.setText(checked ? booleanEntry.getOnLabel() : booleanEntry.getOffLabel());
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    booleanEntry.sendValue(isChecked);
                }
            });
        }
    }

    private static class BoundedViewHolder extends SettingsEntryViewHolder {

        @NonNull
        private final TextView mValueView;
        @NonNull
        private final SeekBar mSeekBar;

        BoundedViewHolder(@NonNull View itemView) {
            super(itemView);
            mValueView = (TextView) itemView.findViewById(R.id.text_setting_value);
            mSeekBar = (SeekBar) itemView.findViewById(R.id.seek_bar_setting);
        }

        @Override
        public void bind(@NonNull SettingsEntry<?, ?, ?, ?> entry) {
            super.bind(entry);
            final BoundedStateSettingsEntry<?, ?> boundedEntry = (BoundedStateSettingsEntry<?, ?>) entry;
            final DoubleBoundedState state = boundedEntry.getValue();
            // Detached before setMax and setProgress, which would otherwise fire onProgressChanged
            // from the previous binding.
            mSeekBar.setOnSeekBarChangeListener(null);
            // No value read yet, so the bar is disabled and no value text is shown.
            if (state == null) {
                mSeekBar.setEnabled(false);
                mValueView.setText("");
                return;
            }
            mSeekBar.setEnabled(true);
            // The bar counts steps and not values. For example, bounds 0 to 10 with step 0.5 give
            // a max of 20.
            mSeekBar.setMax(boundedEntry.getStepCount(state));
            // With the same bounds, a current value of 3.2 gives 3.2 / 0.5 = 6.4, which rounds to
            // progress 6.
            mSeekBar.setProgress(boundedEntry.getStepOf(state, state.getCurrentValue()));
            mValueView.setText(boundedEntry.formatValue(state.getCurrentValue()));
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 7 maps back to 0 + 7 * 0.5 = 3.5. The text follows every move, even
                    // while dragging.
                    final double value = boundedEntry.getValueAtStep(state, progress);
                    mValueView.setText(boundedEntry.formatValue(value));
                    // Taps and keys end here with no tracking, so their value is sent at once.
                    if (fromUser && !mTracking) {
                        boundedEntry.sendValue(value);
                    }
                }

                // Set between start and stop of a touch drag, so that a drag sends only its final
                // value.
                private boolean mTracking;

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mTracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A drag sends once on release, using the progress where the thumb stopped.
                    mTracking = false;
                    boundedEntry.sendValue(boundedEntry.getValueAtStep(state, seekBar.getProgress()));
                }
            });
        }
    }
}
