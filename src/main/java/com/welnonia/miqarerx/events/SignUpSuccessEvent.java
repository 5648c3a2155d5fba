package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.SignUpFinalRs;

/**
 * User has been successfully signed up
 * 
 */
public class SignUpSuccessEvent
{
	/**
	 * Final sign-up response, handed to subscribers.
	 */
	public final SignUpFinalRs rs;

	public SignUpSuccessEvent(SignUpFinalRs rs)
	{
		this.rs = rs;
	}
}
