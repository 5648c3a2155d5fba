package com.welnonia.miqarerx.events;

/**
 * Is sent when the order has been modified, not matter what fields inside the
 * order have been modified
 * 
 */
public class OrderModifiedEvent
{
}
