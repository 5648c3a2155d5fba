package com.welnonia.miqarerx.events;

/**
 * Is sent when any job has completed
 * 
 */
public class JobCompleteEvent
{
	/**
	 * Shared single instance, posted each time a job completes.
	 */
	public static final JobCompleteEvent instance = new JobCompleteEvent();

	private JobCompleteEvent()
	{
	}
}
