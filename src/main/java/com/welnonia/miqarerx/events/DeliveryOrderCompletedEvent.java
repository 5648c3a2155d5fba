package com.welnonia.miqarerx.events;

/**
 * Is sent when a delivery has been marked as completed
 * 
 */
public class DeliveryOrderCompletedEvent
{
}
