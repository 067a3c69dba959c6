/*
 * An image view that tints itself while pressed by setting a color filter in drawableStateChanged.
 * Its two drawable URIs are resolved from PlusResources once, at class load.
 */
package com.google.android.gms.plus;

import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.plus.internal.PlusResources;

public final class PlusSignInButton extends ImageView {
	static final Uri NORMAL_UNPRESSED;
	static final Uri WIDE_UNPRESSED;

	static {
		NORMAL_UNPRESSED = PlusResources.getDrawableUri("client_sign_in");
		WIDE_UNPRESSED = PlusResources.getDrawableUri("client_sign_in_w");
	}

	protected void drawableStateChanged() {
		super.drawableStateChanged();

		int colorFilter;
		if (this.isPressed()) {
			colorFilter = PlusResources.PRESSED_COLOR_FILTER;
		} else {
			// A color of 0 is fully transparent, so the pressed tint disappears when the button is
			// released.
			colorFilter = 0;
		}
		this.setColorFilter(colorFilter);
	}

	protected PlusSignInButton() {
		super(null);
	}
}
