/*
 * A frame layout that, on each measure, chooses from a list of candidate strings the widest one
 * whose drawn width fits the offered width. It shows that string in its inner TextView before the
 * normal measurement runs.
 */
package com.google.android.gms.plus.internal;

import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ResizingTextView extends FrameLayout {
	private String[] mTextList;
	private TextView mTextView;

	protected void onMeasure(int wSpec, int hSpec) {
		int largestFit = 0;
		int width = View.MeasureSpec.getSize(wSpec);
		Paint paint = new Paint();
		// The paint copies the text view's size and typeface, so measured widths match what will
		// be drawn.
		paint.setTextSize(this.mTextView.getTextSize());
		paint.setTypeface(this.mTextView.getTypeface());
		String textToSet = null;
		int textListLength = this.mTextList != null ? this.mTextList.length : 0;
		int i;
		// Pick the widest text that still fits the available width
		for (i = 0; i < textListLength; ++i) {
			if (this.mTextList[i] != null) {
				int textLength = ((int) paint.measureText(this.mTextList[i]));
				if (textLength <= width) {
					// With >=, the later string wins a tie: for widths 40 and 40 under a limit of
					// 50, the second string is chosen.
					if (textLength >= largestFit) {
						largestFit = textLength;
						textToSet = this.mTextList[i];
					}
				}
			}
		}

		// When nothing fits or the list is empty, textToSet stays null and the text is cleared.
		// The equality check skips setText when the chosen string is already shown.
		if ((textToSet) == null || (!textToSet.equals(this.mTextView.getText()))) {
			this.mTextView.setText(textToSet);
		}

		super.onMeasure(wSpec, hSpec);
	}

	protected ResizingTextView() {
		super(null);
	}
}
