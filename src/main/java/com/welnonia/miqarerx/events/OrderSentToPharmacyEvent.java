package com.welnonia.miqarerx.events;

/**
 * Is sent when order has been sent to a {@code Pharmacy}
 * 
 */
public class OrderSentToPharmacyEvent
{
}
