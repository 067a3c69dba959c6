/*
 * Wraps a result Bundle: a missing has_plus_one key reads as false, and a missing token reads as
 * null.
 */
package com.google.android.gms.plus.data.plusone;

import android.os.Bundle;

public class PlusOne {
	Bundle mBundle;

	public PlusOne(Bundle bundle) {
		super();
		this.mBundle = bundle;
	}

	public boolean hasPlusOne() {
		return this.mBundle.getBoolean("has_plus_one", false);
	}

	public String getToken() {
		return this.mBundle.getString("token");
	}
}
