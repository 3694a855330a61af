/*
 * Keeps the maximum line count of an end-ellipsized text view equal to the number of whole lines
 * its inner height holds, and recomputes it on every size change.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.text.TextUtils;

import org.holoeverywhere.widget.TextView;

/**
 * Multi-line text that shows as many lines as its height holds and ends the last of them with an
 * ellipsis when the text is longer.
 */
public class EllipsizingTextView extends TextView {

	private int fittingLines = -1;

	public EllipsizingTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: height 100, vertical padding 10 in total and line height 20 give (100 - 10) /
		// 20 = 4 lines. A height below one line still gives 1.
		final int lines = Math.max(1, (h - getCompoundPaddingTop() - getCompoundPaddingBottom()) / Math.max(1, getLineHeight()));
		// fittingLines starts at -1, so the first size change always posts a value.
		if (lines != fittingLines) {
			fittingLines = lines;
			// applied after this layout pass, since it asks for a new one
			post(new Runnable() {
				@Override
				public void run() {
					setMaxLines(lines);
				}
			});
		}
	}
}
