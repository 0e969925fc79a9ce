package fema.musicannouncer.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

	/**
	 * Applies the state to the view and, for a group, to all of its descendants.
	 */
	public static void setEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Recurses through nested groups, so every descendant gets the same state.
				setEnabled(group.getChildAt(i), enabled);
			}
		}
	}
}
