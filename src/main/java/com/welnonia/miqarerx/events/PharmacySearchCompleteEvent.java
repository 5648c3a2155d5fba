package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Pharmacy;

import java.util.ArrayList;

/**
 * Is sent when the pharmacy search has been completed
 * 
 */
public class PharmacySearchCompleteEvent
{
	/**
	 * Declared as ArrayList rather than List, so callers must pass that concrete type.
	 */
	public final ArrayList<Pharmacy> pharmacies;

	public PharmacySearchCompleteEvent(ArrayList<Pharmacy> pharmacies)
	{
		this.pharmacies = pharmacies;
	}
}
