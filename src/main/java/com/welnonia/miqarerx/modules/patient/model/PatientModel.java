/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.welnonia.miqarerx.modules.patient.model;

public class PatientModel {
}
