package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.MedReview;

/**
 * Is send when the current user self-assigned to the previously unassigned med
 * review
 * 
 */
public class MedReviewAssignedEvent
{
	/**
	 * Status the med review holds after the self-assignment has been made.
	 */
	public final MedReview.Status newStatus;

	public MedReviewAssignedEvent(MedReview.Status newStatus)
	{
		this.newStatus = newStatus;
	}
}
