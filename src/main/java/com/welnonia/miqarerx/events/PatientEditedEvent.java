package com.welnonia.miqarerx.events;

/**
 * Is sent when any patient field has been edited
 * 
 */
public class PatientEditedEvent
{
}
