package com.welnonia.miqarerx.events;

/**
 * Is sent when the new facility has been created
 * 
 */
public class FacilityCreatedEvent
{
}
