package com.welnonia.miqarerx.events;

/**
 * Is sent when the api has received and validated request to confirm the phone
 * verification
 * 
 */
public class SignUpCallConfirmedEvent
{
	/**
	 * Shared instance; the constructor is not private, so other instances can also be created.
	 */
	public static final SignUpCallConfirmedEvent instance = new SignUpCallConfirmedEvent();
}
