package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Patient;

import java.util.List;

/**
 * Is sent then the patient search has been completed
 * 
 */
public class PatientSearchCompleteEvent
{
	/**
	 * Search results, stored as given; it may be empty when nothing matched.
	 */
	public final List<Patient> patients;

	public PatientSearchCompleteEvent(List<Patient> patients)
	{
		this.patients = patients;
	}
}
