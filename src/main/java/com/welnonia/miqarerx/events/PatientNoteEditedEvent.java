package com.welnonia.miqarerx.events;

/**
 * Is sent when a note exists has been edited
 * 
 */
public class PatientNoteEditedEvent
{
}
