package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Pharmacy;

import java.util.List;

/**
 * Is sent when pharmacies near to given location is loaded
 * 
 */
public class PharmacySearchNearToLocationCompeteEvent
{
	/**
	 * Pharmacies found near a location; they feed the near-to-location pager page.
	 */
	public final List<Pharmacy> pharmacies;

	public PharmacySearchNearToLocationCompeteEvent(List<Pharmacy> pharmacies)
	{
		this.pharmacies = pharmacies;
	}
}
