/*
 * An image view that ties its PlusClient connection-callback registration to window attachment. It
 * registers on attach and unregisters on detach, checking first so repeated attach cycles never
 * register twice. A bitmap held in mBitmap is reapplied when the view is attached again.
 */
package com.google.android.gms.plus.data.internal;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

public class PlusImageView extends ImageView implements GooglePlayServicesClient.ConnectionCallbacks {
	private static final String TAG;
	private Bitmap mBitmap;
	private boolean mIsAttached;
	private PlusClient mPlusClient;

	static {
		TAG = PlusImageView.class.getSimpleName();
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.mIsAttached = true;

		if (this.mPlusClient != null) {
			if (!this.mPlusClient.isConnectionCallbacksRegistered(this)) {
				this.mPlusClient.registerConnectionCallbacks(this);
			}
		}

		// Restores the bitmap kept while detached, so the image shows again after reattachment.
		if (this.mBitmap != null) {
			this.setImageBitmap(this.mBitmap);
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mIsAttached = false;

		if (this.mPlusClient != null) {
			if (this.mPlusClient.isConnectionCallbacksRegistered(this)) {
				this.mPlusClient.unregisterConnectionCallbacks(this);
			}
		}
	}

	protected PlusImageView() {
		super(null);
	}
}
