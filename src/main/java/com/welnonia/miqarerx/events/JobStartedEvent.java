package com.welnonia.miqarerx.events;

/**
 * Sent when any job has started
 * 
 */
public class JobStartedEvent
{
	/**
	 * Shared single instance, posted each time a job starts.
	 */
	public static final JobStartedEvent instance = new JobStartedEvent();

	private JobStartedEvent()
	{
	}
}
