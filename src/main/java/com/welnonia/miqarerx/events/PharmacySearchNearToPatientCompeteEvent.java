package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Pharmacy;

import java.util.List;

/**
 * Is sent when pharmacies near to given patient is loaded
 * 
 */
public class PharmacySearchNearToPatientCompeteEvent
{
	/**
	 * Pharmacies found near the patient's address; they feed the patient pager page.
	 */
	public final List<Pharmacy> pharmacies;

	public PharmacySearchNearToPatientCompeteEvent(List<Pharmacy> pharmacies)
	{
		this.pharmacies = pharmacies;
	}
}
