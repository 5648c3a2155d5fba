package com.welnonia.miqarerx.events;

/**
 * Is sent when item has been removed from order
 * 
 */
public class OrderItemDeleteEvent
{
}
