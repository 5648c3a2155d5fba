/*
 * Holds one patient notification read from JSON: Gson maps created_at, item_table, person_id and
 * item_id onto the camel-case fields, while id and text match their keys by name. Only getters
 * exist, so values arrive through deserialization.
 */
package com.welnonia.miqarerx.modules.patient.model;

import com.google.gson.annotations.SerializedName;

public class PatientNotification {

    @SerializedName("created_at")
    private long createdAt;

    private int id;

    private String text;

    @SerializedName("item_table")
    private String itemTable;

    @SerializedName("person_id")
    private int personId;

    @SerializedName("item_id")
    private String itemId;

    public long getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getItemTable() {
        return itemTable;
    }

    public int getPersonId() {
        return personId;
    }

    public String getItemId() {
        return itemId;
    }
}
