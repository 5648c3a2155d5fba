package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.SignUpCallPrepareRs;

/**
 * The phone verification has been successfully initiated
 * 
 */
public class SignUpCallPreparedEvent
{
	/**
	 * Response to the call prepare request, passed to subscribers.
	 */
	public final SignUpCallPrepareRs rs;

	public SignUpCallPreparedEvent(SignUpCallPrepareRs rs)
	{
		this.rs = rs;
	}
}
