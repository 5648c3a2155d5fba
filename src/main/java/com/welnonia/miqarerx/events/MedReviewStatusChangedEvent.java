/*
 * Records one MedReview status transition: the review id plus the old and new Status values, all
 * final and set once by the constructor.
 */
package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.MedReview;

/**
 * Is sent when {@code MedReview} status has been changed
 */
public class MedReviewStatusChangedEvent
{
	public final int medReviewId;
	public final MedReview.Status oldStatus;
	public final MedReview.Status newStatus;

	public MedReviewStatusChangedEvent(int medReviewId, MedReview.Status oldStatus, MedReview.Status newStatus)
	{
		this.medReviewId = medReviewId;
		this.oldStatus = oldStatus;
		this.newStatus = newStatus;
	}
}
