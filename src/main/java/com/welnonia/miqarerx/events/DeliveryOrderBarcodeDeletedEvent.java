package com.welnonia.miqarerx.events;

/**
 * Is sent when a barcode has been deleted from a delivery
 * 
 */
public class DeliveryOrderBarcodeDeletedEvent
{
}
