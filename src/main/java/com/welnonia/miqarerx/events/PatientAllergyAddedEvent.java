/*
 * Stateless event with one shared instance; the private constructor prevents creating others.
 */
package com.welnonia.miqarerx.events;

/**
 * Allergy added to patient.
 * 
 */
public class PatientAllergyAddedEvent
{
	public static final PatientAllergyAddedEvent instance = new PatientAllergyAddedEvent();

	private PatientAllergyAddedEvent()
	{
	}
}
