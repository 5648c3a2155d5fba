package com.welnonia.miqarerx.events;

/**
 * Is send when the diagnose with given data has been saved
 * 
 */
public class DiagnoseSavedEvent
{
	/**
	 * Shared single instance; the event carries no data, so it is reused.
	 */
	public static final DiagnoseSavedEvent instance = new DiagnoseSavedEvent();

	private DiagnoseSavedEvent()
	{
	}
}
