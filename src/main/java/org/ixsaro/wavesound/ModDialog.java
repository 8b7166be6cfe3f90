/*
 * A dialog that edits one Function or creates a new one. If setFunction was called before showing,
 * it edits that function in place and offers Update and Remove; otherwise it fills the fields from
 * a default sine (frequency 2000, amplitude 10) and Add builds a new Function. Five toggles act as
 * one exclusive type choice, and two seek bars hold amplitude and phase with live labels. Results
 * go back through MainActivity's addFunction, updateFunction and removeFunction, so the hosting
 * activity must be MainActivity.
 */
package org.ixsaro.wavesound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ModDialog extends DialogFragment {

    /**
     * The ids must match those toggleBtnByType returns; the click listener walks this list to keep
     * exactly one toggle checked.
     */
    private static final int[] BUTTONS = new int[] {
            R.id.imageButtonModSin,
            R.id.imageButtonSin,
            R.id.imageButtonRect,
            R.id.imageButtonTriangle,
            R.id.imageButtonSaw
    };

    /**
     * Null means add mode, and every button and label choice below depends on it.
     */
    private Function function;

    public void setFunction(final Function function) {
        this.function = function;
    }

    /**
     * saveIntoFunction walks every FunctionType value, so a type without a case here makes saving
     * throw a RuntimeException, which the positive button does not catch.
     */
    private static ToggleButton toggleBtnByType(final FunctionType type, final View d) {
        switch (type) {
            case ABS_SIN:
                return d.findViewById(R.id.imageButtonModSin);
            case SIN:
                return d.findViewById(R.id.imageButtonSin);
            case RECT:
                return d.findViewById(R.id.imageButtonRect);
            case SAW:
                return d.findViewById(R.id.imageButtonSaw);
            case TRIANGLE:
                return d.findViewById(R.id.imageButtonTriangle);

            default:
                throw new RuntimeException("Unsupported function type " + type);
        }
    }

    /**
     * The first checked toggle wins. If none is checked, the type is set to null. Long.parseLong
     * throws on empty or non-numeric frequency text, before the function is changed.
     */
    private static void saveIntoFunction(final Function function, final View d) {
        final long frequency = Long.parseLong(((EditText) d.findViewById(R.id.editTextFreq)).getText().toString());
        FunctionType type = null;
        for (FunctionType t : FunctionType.values()) {
            if (toggleBtnByType(t, d).isChecked()) {
                type = t;
                break;
            }
        }
        function.setType(type);
        function.setFrequency(frequency);
        function.setAmplitude(((SeekBar) d.findViewById(R.id.editAmpl)).getProgress() - 10);
        // Phase is stored in hundredths; for example, progress 30 becomes 0.3.
        function.setPhase(((SeekBar) d.findViewById(R.id.editPhase)).getProgress() / 100.0);
        function.setMutted(false);
    }

    /**
     * This is the inverse of saveIntoFunction: amplitude -3 becomes progress 7, and phase 0.29
     * becomes progress 29 (rounded). The labels are written here because the seek bar
     * listeners are attached only after this call.
     */
    private void loadFromFunction(final Function function, final View d) {
        // Only the toggle for this type is checked; onCreateDialog clears all toggles before this
        // call, so no earlier choice stays checked.
        toggleBtnByType(function.getType(), d).setChecked(true);
        ((EditText)d.findViewById(R.id.editTextFreq)).setText(Long.toString(function.getFrequency()));
        ((SeekBar)d.findViewById(R.id.editAmpl)).setProgress((int) (function.getAmplitude() + 10));
        ((SeekBar)d.findViewById(R.id.editPhase)).setProgress((int) Math.round(function.getPhase() * 100.0));

        ((TextView)d.findViewById(R.id.modalDisAmpl)).setText(Integer.toString((int) function.getAmplitude()));
        ((TextView)d.findViewById(R.id.modalDisPhase)).setText(Double.toString(function.getPhase()));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Captured once for the button callbacks; the cast fails if the dialog is hosted by any
        // other activity.
        final MainActivity mainActivity = (MainActivity) getActivity();

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // No parent is given because the AlertDialog provides the container when the view is set.
        final View d = inflater.inflate(R.layout.mod_dialog, null);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A ToggleButton flips itself before this runs, so forcing the clicked one to true
                // keeps it checked even when it was already on, and it unchecks all the others.
                for (int i : BUTTONS) {
                    final ToggleButton toggleButton = d.findViewById(i);
                    toggleButton.setChecked(v == toggleButton);
                }
            }
        };

        for (int i : BUTTONS) {
            final ToggleButton toggleButton = d.findViewById(i);
            // All toggles start unchecked so that loadFromFunction leaves exactly one checked.
            toggleButton.setChecked(false);
            toggleButton.setOnClickListener(listener);
        }

        // Used only to fill the fields in add mode; it is never added, because Add builds a fresh
        // Function.
        final Function defaultFn = new Function(FunctionType.SIN, 2000);
        defaultFn.setAmplitude(10);

        loadFromFunction(function != null ? function : defaultFn, d);

        builder.setView(d)
                // Add action buttons
                .setPositiveButton(function == null ? R.string.bntAdd : R.string.bntUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Add to container
                        try {
                            if (function == null) {
                                // The placeholder type and frequency are overwritten by
                                // saveIntoFunction. If parsing fails, newFn is dropped unadded; in
                                // edit mode the function stays unchanged; the toast reports the
                                // bad frequency in both cases.
                                final Function newFn = new Function(FunctionType.SIN, 0L);
                                saveIntoFunction(newFn, d);
                                mainActivity.addFunction(newFn);
                            } else {
                                saveIntoFunction(function, d);
                                mainActivity.updateFunction(function);
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(mainActivity, R.string.freqInvalid, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        ModDialog.this.getDialog().cancel();
                    }
                });

        if (function != null) {
            // Remove is offered only when an existing function is being edited.
            builder.setNeutralButton(R.string.btnRemove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Remove from container
                    mainActivity.removeFunction(function);
                    ModDialog.this.getDialog().cancel();
                }
            });
        }

        final SeekBar amplSB = d.findViewById(R.id.editAmpl);
        final TextView disAmpl = d.findViewById(R.id.modalDisAmpl);
        amplSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Uses the same offset as saveIntoFunction, so progress 7 shows "-3".
                disAmpl.setText(Integer.toString(progress - 10));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

        final SeekBar phaseSB = d.findViewById(R.id.editPhase);
        final TextView disPhase = d.findViewById(R.id.modalDisPhase);
        phaseSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Progress 314 shows "π", and 150 shows "1.5".
                disPhase.setText(Numbers.phaseToString(progress));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) { }
        });

        return builder.create();
    }
}
