package com.welnonia.miqarerx.events;

/**
 * Is sent when the new drug delivery has been created
 * 
 */
public class DeliveryOrderCreatedEvent
{
}
