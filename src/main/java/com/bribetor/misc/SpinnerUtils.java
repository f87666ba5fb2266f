package com.bribetor.misc;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SpinnerUtils {

	/**
	 * The numbers from..to inclusive, step apart, as strings: (10, 30, 10) gives "10", "20", "30".
	 */
	public static String[] createSequenceArray(int from, int to, int step) {
		String[] result = new String[(to - from) / step + 1];
		for (int i = 0; i < result.length; i++) {
			result[i] = String.valueOf(from + i * step);
		}
		return result;
	}

	/**
	 * Selects the item showing the value; a value not in the list leaves the selection as it was.
	 */
	public static void setSpinnerValue(Spinner spinner, int value) {
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (String.valueOf(value).equals(adapter.getItem(i).toString())) {
				spinner.setSelection(i);
				return;
			}
		}
	}
}
