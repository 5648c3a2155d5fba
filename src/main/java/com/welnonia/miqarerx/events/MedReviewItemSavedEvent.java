package com.welnonia.miqarerx.events;

/**
 * Sent when any modifications to {@code MedReviewItem} have been done
 * 
 */
public class MedReviewItemSavedEvent
{
	/**
	 * Shared single instance; no data about which item was saved.
	 */
	public static final MedReviewItemSavedEvent instance = new MedReviewItemSavedEvent();

	private MedReviewItemSavedEvent()
	{
	}
}
