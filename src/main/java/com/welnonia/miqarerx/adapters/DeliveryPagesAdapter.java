/*
 * Maps a delivery tab position and its selected state to an on or off icon drawable, with position
 * 0 for orders and 1 for facility.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.utils.Utils;

public class DeliveryPagesAdapter {
	private static final int COUNT = 2;
	public static final int POSITION_FRAGMENT_ORDERS = 0;
	public static final int POSITION_FRAGMENT_FACILITY = 1;
	private final Context context;
	
	@SuppressWarnings("unused")
	public DeliveryPagesAdapter(FragmentManager fm, final Context context) {
		this.context = context;
	}

	public int getIconResId(final int position, final boolean isOn) {
		final int resId;
		switch (position) {
		case POSITION_FRAGMENT_ORDERS:
			resId = isOn ? R.drawable.icon_capsule_on : R.drawable.icon_capsule_off;
			break;
		case POSITION_FRAGMENT_FACILITY:
			resId = isOn ? R.drawable.icon_patient_on : R.drawable.icon_patient_off;
			break;
		// Any other position throws from Utils.wtf(), so callers must pass only the two POSITION_
		// constants.
		default:
			throw Utils.wtf();
		}
		return resId;
	}
}
