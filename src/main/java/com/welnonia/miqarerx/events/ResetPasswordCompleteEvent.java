package com.welnonia.miqarerx.events;

/**
 * Is sent when reset of password is complete
 * 
 */
public class ResetPasswordCompleteEvent
{
	/**
	 * Shared single instance; the event carries no data.
	 */
	public static final ResetPasswordCompleteEvent instance = new ResetPasswordCompleteEvent();

	private ResetPasswordCompleteEvent()
	{
	}
}
