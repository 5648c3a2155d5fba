/*
 * Wraps a list of Drug models in a final field, stored as passed.
 */
package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Drug;

import java.util.List;

public class DrugSearchCompleteEvent
{
	public final List<Drug> drugs;

	public DrugSearchCompleteEvent(List<Drug> drugs)
	{
		this.drugs = drugs;
	}
}
