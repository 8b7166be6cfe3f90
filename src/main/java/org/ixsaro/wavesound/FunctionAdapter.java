/*
 * Supplies list rows for the Functions held in a FunctionContainer's settings. Count and items are
 * read straight from that shared list, not from the adapter's own array. Each row shows the
 * frequency, phase, amplitude and type icon, and has a mute button that toggles the function and
 * regenerates the container's samples. Tapping a row opens ModDialog to edit that function, and
 * the row observes its Function so that edits redraw it.
 */
package org.ixsaro.wavesound;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

public class FunctionAdapter extends ArrayAdapter<Function> {
	private final Activity activity;
	private final FunctionContainer functionContainer;

	public FunctionAdapter(Activity context, FunctionContainer functionContainer) {
		// No layout id is needed because getView inflates rows itself, so the adapter's internal
		// array stays empty.
		super(context, -1);
		this.activity = context;
		this.functionContainer = functionContainer;
	}

	@Override
	public int getCount() {
		// The count follows the container's list, so it reflects any add or remove made there.
		return functionContainer.getSettings().getFunctions().size();
	}

	/**
	 * Runs both when a row is built and from its observer, so it resets every view in the row from
	 * f.
	 */
	private void setupRow(View rowView, Function f) {
		final Button button = rowView.findViewById(R.id.buttonMute);
		final Drawable imageRes;

		if (f.isMutted()) {
			button.setText(R.string.bntUnmute);
			imageRes = activity.getResources().getDrawable(R.drawable.ico_speaker_off, null);
		} else {
			button.setText(R.string.bntMute);
			imageRes = activity.getResources().getDrawable(R.drawable.ico_speaker_on, null);
		}
		button.setCompoundDrawablesWithIntrinsicBounds(null, imageRes, null, null);

		useText(rowView, R.id.txtFreq, getText(R.string.labelFreq) + ": " + f.getFrequency() + " " + getText(R.string.labelHz));
		// Phase is scaled by 100 and rounded before formatting, so 0.29 is passed as 29.
		useText(rowView, R.id.txtPhase, getText(R.string.labelPhase) + ": " + Numbers.phaseToString((int) Math.round(f.getPhase() * 100)));
		useText(rowView, R.id.txtAmplitude, getText(R.string.labelAmplitude) + ": " + f.getAmplitude());

		final ImageView image = rowView.findViewById(R.id.ftype);
		image.setImageResource(f.getType().getImageRes());
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		final Function f = functionContainer.getSettings().getFunctions().get(position);

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; the recycled view argument is not reused.
		final View rowView = inflater.inflate(R.layout.function_list_view, parent, false);

		final Button button = rowView.findViewById(R.id.buttonMute);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling mute first notifies f's observer, which redraws this row.
				// container.update then regenerates the wave without the muted component.
				f.setMutted(!f.isMutted());
				functionContainer.update();
			}
		});
		setupRow(rowView, f);

		// Refreshes this row when the function changes, for example from the edit dialog.
		// postInvalidate is used because it may be called off the UI thread. Only the newest row
		// of a function observes it, so discarded rows are let go.
		f.deleteObservers();
		f.addObserver(new Observer() {
			@Override
			public void update(final Observable o, Object arg) {
				Function f = (Function) o;
				setupRow(rowView, f);
				rowView.postInvalidate();
			}
		});

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editFunction(f);
			}
		});

		return rowView;
	}

	private void editFunction(Function f) {
		final ModDialog dialogFragment = new ModDialog();

		dialogFragment.setFunction(f);

		dialogFragment.show(activity.getFragmentManager(), "FUNC_MOD");
	}

	private void useText(View rowView, int id, String s) {
		((TextView) rowView.findViewById(id)).setText(s);
	}

	private CharSequence getText(int id) {
		return activity.getResources().getText(id);
	}

}
