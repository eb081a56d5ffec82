/*
 * Replaces the Spinner's own dropdown with an AlertDialog built anew on each click, and uses the
 * spinner's adapter only as a one-row display of the current text. setItems must come first: until
 * then performClick returns false and nothing opens. The choice state sits in public fields that
 * the dialog listeners update and that callers may read or overwrite between dialogs.
 */
package it.lordedor.driver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Spinner a selezione singola o multipla. A click opens a dialog with the items: a single choice
 * sets clicked and index, a multiple choice keeps selected[] and someSelected; the spinner then
 * shows what was chosen and tells its listener under the caller tag given to setItems.
 */
public class ClassMultiSpinner extends Spinner {

	public interface MultiSpinnerListener {
		public void onItemsSelected(String caller, List<String> items, boolean[] selected);

		public void onItemSelected(String caller, String clicked, int index);

		/** Ticking or unticking PayPal in the open dialog. */
		public void onItemSelectedPaypal(boolean checked, AlertDialog dialog);
	}

	/** The label chosen (single choice), or the value a caller sets; null while nothing is chosen. */
	public String clicked;
	/** Index of the label chosen (single choice); -1 while nothing is chosen. */
	public int index = -1;
	/** Which items are ticked, in step with the items. */
	public boolean[] selected;
	public boolean isSingleChoice;
	/** At least one item ticked (multiple choice). */
	public boolean someSelected;

	private List<String> items;
	private String defaultText;
	private MultiSpinnerListener listener;
	private String caller;

	public ClassMultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Opens on a click unless the layout says otherwise.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "clickable") == null) {
			setClickable(true);
		}
	}

	/**
	 * Items to choose from; allText is shown until something is chosen; selections (or null)
	 * are the items ticked at the start.
	 */
	public void setItems(List<String> items, String allText, MultiSpinnerListener listener, boolean isSingleChoice, String caller, boolean[] selections) {
		this.items = items;
		this.defaultText = allText;
		this.listener = listener;
		this.isSingleChoice = isSingleChoice;
		this.caller = caller;
		// The ticks are resized to the items: a longer selections array is cut, a shorter one
		// leaves the rest false; for example 3 items with 5 selections copy the first 3.
		selected = new boolean[items.size()];
		if (selections != null) {
			System.arraycopy(selections, 0, selected, 0, Math.min(selections.length, selected.length));
		}
		clicked = null;
		index = -1;
		someSelected = false;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				// In single choice the first ticked item wins: with ticks {false, true, true},
				// index is 1, clicked is the second label and someSelected is true.
				if (!someSelected && isSingleChoice) {
					index = i;
					clicked = items.get(i);
				}
				someSelected = true;
			}
		}
		// The placeholder text is shown even when items start ticked.
		showText(allText);
	}

	@Override
	public boolean performClick() {
		if (!isClickable() || items == null) {
			return false;
		}
		String[] labels = items.toArray(new String[items.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (isSingleChoice) {
			// An index of -1 opens the dialog with no row checked.
			builder.setSingleChoiceItems(labels, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					index = which;
					clicked = items.get(which);
					// selected is kept in step so that exactly one entry, the one clicked, is
					// true.
					for (int i = 0; i < selected.length; i++) {
						selected[i] = (i == which);
					}
					someSelected = true;
					showText(clicked);
					dialog.dismiss();
					if (listener != null) listener.onItemSelected(caller, clicked, index);
				}
			});
			builder.create().show();
		} else {
			final AlertDialog[] shown = new AlertDialog[1];
			// The dialog gets a copy of the ticks, and selected changes only through the listener
			// below.
			builder.setMultiChoiceItems(labels, selected.clone(), new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selected[which] = isChecked;
					// Any label containing "paypal", in any case, reports the change together with
					// the dialog. shown is a one-element array because the listener is built
					// before the dialog exists; it is filled before show, so it is set by the time
					// a user can tick.
					if (items.get(which).toLowerCase().contains("paypal") && listener != null) {
						listener.onItemSelectedPaypal(isChecked, shown[0]);
					}
				}
			});
			// The OK button has no action of its own: the dismiss listener does the work, so
			// closing the dialog in any other way also keeps the ticks, which were already written
			// as they were clicked.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Ticked labels are joined with bare commas, for example items A, B, C with A
					// and C ticked show "A,C"; with none ticked the default text returns and
					// someSelected becomes false. The listener is told on every dismiss, even when
					// nothing changed.
					StringBuilder text = new StringBuilder();
					someSelected = false;
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							if (someSelected) text.append(",");
							text.append(items.get(i));
							someSelected = true;
						}
					}
					showText(someSelected ? text.toString() : defaultText);
					if (listener != null) listener.onItemsSelected(caller, items, selected);
				}
			});
			shown[0] = builder.create();
			shown[0].show();
		}
		return true;
	}

	private void showText(String text) {
		// Each call installs a new one-item adapter holding only the text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { text });
		setAdapter(adapter);
	}
}
