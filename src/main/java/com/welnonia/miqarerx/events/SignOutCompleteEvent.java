package com.welnonia.miqarerx.events;

/**
 * Is sent when the user has signed out
 * 
 */
public class SignOutCompleteEvent
{
	/**
	 * Shared single instance, posted once sign out finishes.
	 */
	public static final SignOutCompleteEvent instance = new SignOutCompleteEvent();

	private SignOutCompleteEvent()
	{
	}
}
