/*
 * Wraps a doctor's signature string for Gson, which names it doctor_sign_png in JSON.
 */
package com.welnonia.miqarerx.models;

import com.google.gson.annotations.SerializedName;

public class DoctorApproveReviewModel {
    @SerializedName("doctor_sign_png")
    public String doctorSign;

    public DoctorApproveReviewModel(String doctorSign) {
        this.doctorSign = doctorSign;
    }
}
