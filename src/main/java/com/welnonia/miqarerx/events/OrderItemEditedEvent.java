package com.welnonia.miqarerx.events;

/**
 * Is sent when any field in order has been edited, except
 * {@link OrderSentToPharmacyEvent pharmacy field}
 * 
 */
public class OrderItemEditedEvent
{
}
