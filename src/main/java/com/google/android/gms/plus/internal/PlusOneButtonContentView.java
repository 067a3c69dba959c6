/*
 * A linear layout that pairs a compound plus-one button with a ResizingTextView, and both share
 * one click listener. When attached to a window it registers itself with its PlusClient for
 * connection callbacks and connection failures. On detach it removes both registrations. It checks
 * each registration first, so neither is added or removed twice. The label color is parsed once,
 * at class load.
 */
package com.google.android.gms.plus.internal;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.data.plusone.PlusOne;

public class PlusOneButtonContentView extends LinearLayout implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private static final int TEXT_COLOR;
	protected PlusClient mPlusClient;
	protected PlusOne mPlusOne;
	protected CompoundButton mPlusOneButton;
	protected ResizingTextView mTextView;
	protected String mUrl;

	static {
		TEXT_COLOR = Color.parseColor("#666666");
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Without a client there is nothing to register, and attachment proceeds silently.
		if (this.mPlusClient != null) {
			if (!this.mPlusClient.isConnectionCallbacksRegistered(this)) {
				this.mPlusClient.registerConnectionCallbacks(this);
			}

			if (!this.mPlusClient.isConnectionFailedListenerRegistered(this)) {
				this.mPlusClient.registerConnectionFailedListener(this);
			}
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (this.mPlusClient != null) {
			if (this.mPlusClient.isConnectionCallbacksRegistered(this)) {
				this.mPlusClient.unregisterConnectionCallbacks(this);
			}

			if (this.mPlusClient.isConnectionFailedListenerRegistered(this)) {
				this.mPlusClient.unregisterConnectionFailedListener(this);
			}
		}
	}

	/**
	 * Both children get the same listener, so a tap on the label acts like a tap on the button.
	 * mPlusOneButton and mTextView must already be set, or this throws a NullPointerException.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.mPlusOneButton.setOnClickListener(listener);
		this.mTextView.setOnClickListener(listener);
	}

	/**
	 * Delegates to the button, so the shared click listener runs and the button's own click
	 * handling applies.
	 */
	public boolean performClick() {
		return this.mPlusOneButton.performClick();
	}

	protected PlusOneButtonContentView() {
		super(null);
	}
}
