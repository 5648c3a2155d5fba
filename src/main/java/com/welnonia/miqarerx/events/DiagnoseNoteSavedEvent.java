package com.welnonia.miqarerx.events;

/**
 * Is sent when user completes creating diagnose's note
 * 
 */
public class DiagnoseNoteSavedEvent
{
	/**
	 * Shared single instance; the event carries no data, so posters reuse it.
	 */
	public static final DiagnoseNoteSavedEvent instance = new DiagnoseNoteSavedEvent();

	private DiagnoseNoteSavedEvent()
	{
	}
}
