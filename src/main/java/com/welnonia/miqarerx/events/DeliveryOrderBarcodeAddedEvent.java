package com.welnonia.miqarerx.events;

/**
 * Is sent when the new barcode has been added to delivery
 * 
 */
public class DeliveryOrderBarcodeAddedEvent
{
}
