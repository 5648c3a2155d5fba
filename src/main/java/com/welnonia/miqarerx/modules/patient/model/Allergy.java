/*
 * Holds one allergy's name, reaction and severity as strings, all fixed by the constructor and
 * never exposed through accessors.
 */
package com.welnonia.miqarerx.modules.patient.model;

public class Allergy {
    private String name;
    private String reaction;
    private String severity;

    public Allergy(String name, String reaction, String severity) {
        this.name = name;
        this.reaction = reaction;
        this.severity = severity;
    }
}
