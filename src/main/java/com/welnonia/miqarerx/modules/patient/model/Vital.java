/*
 * Holds one recorded vital sign read from JSON, with Gson mapping patient_id and created_at onto
 * camel-case fields. A reading is a param name with its value and unit kept as strings, exposed
 * through getters only.
 */
package com.welnonia.miqarerx.modules.patient.model;

import com.google.gson.annotations.SerializedName;

public class Vital {

    private int id;

    @SerializedName("patient_id")
    private int patientId;

    private String param;

    private String value;

    @SerializedName("created_at")
    private long createdAt;

    private String unit;

    public int getId() {
        return id;
    }

    public int getPatientId() {
        return patientId;
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getUnit() {
        return unit;
    }
}
