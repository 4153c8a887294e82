/*
 * Text field for phone numbers that keeps the soft keyboard hidden: after each focus change and
 * each touch, it asks the input method to hide when it is active for this view. Focus, cursor
 * placement and the touch result still come from the normal EditText handling.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PhoneNumberText extends EditText {

	public PhoneNumberText(final Context context, final AttributeSet set) {
		super(context, set);
	}

	protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The null check covers a missing input method service; hiding uses the application window
		// token.
		if (inputMethodManager != null && inputMethodManager.isActive(this)) {
			inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
	}

	public boolean onTouchEvent(final MotionEvent motionEvent) {
		final boolean onTouchEvent = super.onTouchEvent(motionEvent);
		final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && inputMethodManager.isActive(this)) {
			inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
		return onTouchEvent;
	}
}
