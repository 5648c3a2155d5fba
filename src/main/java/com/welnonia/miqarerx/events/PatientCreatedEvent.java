package com.welnonia.miqarerx.events;

/**
 * Is sent when new patient has been created
 * 
 */
public class PatientCreatedEvent
{
}
