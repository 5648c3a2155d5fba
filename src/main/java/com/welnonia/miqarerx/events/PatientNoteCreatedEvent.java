package com.welnonia.miqarerx.events;

/**
 * Is sent when the new note has been created
 * 
 */
public class PatientNoteCreatedEvent
{
}
