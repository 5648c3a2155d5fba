package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.SignUpEmailRs;

/**
 * Email has been sent to the provided address
 * 
 */
public class SignUpEmailConfirmedEvent
{
	/**
	 * Response returned once the email step has been confirmed.
	 */
	public final SignUpEmailRs rs;

	public SignUpEmailConfirmedEvent(SignUpEmailRs rs)
	{
		this.rs = rs;
	}
}
