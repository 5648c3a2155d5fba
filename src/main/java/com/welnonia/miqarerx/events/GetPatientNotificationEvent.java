/*
 * Holds an ArrayList of PatientNotification in a public non-final field, so receivers can replace
 * the list after construction.
 */
package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.modules.patient.model.PatientNotification;

import java.util.ArrayList;

public class GetPatientNotificationEvent {

	public ArrayList<PatientNotification> notifications;
	public GetPatientNotificationEvent(
			ArrayList<PatientNotification> notifications) {
		super();
		this.notifications = notifications;
	}
	
	
	
}
