package com.welnonia.miqarerx.events;

/**
 * Is sent when facility has been edited
 * 
 */
public class FacilityEditedEvent
{
}
