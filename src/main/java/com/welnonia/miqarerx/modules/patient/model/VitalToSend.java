/*
 * Carries one vital reading's parameter, value and unit as strings, fixed at construction with no
 * accessors.
 */
package com.welnonia.miqarerx.modules.patient.model;

public class VitalToSend {
    private String param;
    private String value;
    private String unit;

    public VitalToSend(String param, String value, String unit) {
        this.param = param;
        this.value = value;
        this.unit = unit;
    }
}
