package com.welnonia.miqarerx.events;

/**
 * Is sent when item has been added to order
 * 
 */
public class OrderItemCreatedEvent
{
}
