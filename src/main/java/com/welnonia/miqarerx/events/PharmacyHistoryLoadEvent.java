package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Pharmacy;

import java.util.List;

/**
 * History of pharmacies associated with given patient received.
 * 
 */
public class PharmacyHistoryLoadEvent
{
	/**
	 * Pharmacies from the patient's history, kept as the passed-in list.
	 */
	public final List<Pharmacy> pharmacies;

	public PharmacyHistoryLoadEvent(List<Pharmacy> pharmacies)
	{
		this.pharmacies = pharmacies;
	}
}
