package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Facility;

import java.util.List;

/**
 * History of facilities associated with given patient received.
 * 
 */
public class FacilitiesHistoryLoadEvent
{
	/**
	 * Facilities loaded for the patient, stored as given with no copy or null check.
	 */
	public final List<Facility> facilities;

	public FacilitiesHistoryLoadEvent(List<Facility> facilities)
	{
		this.facilities = facilities;
	}
}
