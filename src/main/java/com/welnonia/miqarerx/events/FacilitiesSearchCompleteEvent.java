/*
 * Wraps a list of Facility models in a final field; the list is stored as passed, not copied.
 */
package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Facility;

import java.util.List;

public class FacilitiesSearchCompleteEvent
{
	public final List<Facility> facilities;

	public FacilitiesSearchCompleteEvent(List<Facility> facilities)
	{
		this.facilities = facilities;
	}
}
