package com.welnonia.miqarerx.events;

import com.welnonia.miqarerx.models.Order;

/**
 * Is sent when the new order has been created
 * 
 */
public class OrderCreatedEvent
{
	/**
	 * The order just created, passed on to subscribers as is.
	 */
	public final Order order;

	public OrderCreatedEvent(Order order)
	{
		this.order = order;
	}
}
