/*
 * Wraps a list of Patient models in a final field; the list is stored as passed.
 */
package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Patient;

import java.util.List;

/**
 * History of patients received
 * 
 */
public class PatientHistoryLoadEvent
{
	public final List<Patient> patients;

	public PatientHistoryLoadEvent(List<Patient> patients)
	{
		this.patients = patients;
	}
}
