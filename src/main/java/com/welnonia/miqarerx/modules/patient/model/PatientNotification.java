package com.welnonia.miqarerx.modules.patient.model;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from JSON; fields without SerializedName use their own names as keys.
 */
public class PatientNotification {

    @SerializedName("created_at")
    private long createdAt;

    private int id;

    private String text;

    @SerializedName("item_table")
    private String itemTable;

    @SerializedName("person_id")
    private int personId;

    /**
     * The JSON key "item_id" is read into the field named status.
     */
    @SerializedName("item_id")
    private String status;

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

    public String getStatus() {
        return status;
    }
}
