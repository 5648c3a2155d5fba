/*
 * Carries one order item together with a patient id and a preferred channel, with JSON keys set
 * through Gson's SerializedName, and can be passed between Android components as a Parcelable.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OrderWrapperRequest implements Parcelable {
    @SerializedName("patient_id")
    public int patientId;
    @SerializedName("preferred_via")
    public String preferredVia;

    public Order.Item item;


    public OrderWrapperRequest() {}


    /************************************************/
    /******************** Parcelable ****************/
    /************************************************/


    protected OrderWrapperRequest(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them: patient id, preferred
        // channel, then the item. Changing one side without the other misaligns every later read.
        patientId = in.readInt();
        preferredVia = in.readString();
        item = in.readParcelable(Order.Item.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(patientId);
        dest.writeString(preferredVia);
        dest.writeParcelable(item, flags);
    }

    public static final Creator<OrderWrapperRequest> CREATOR = new Creator<OrderWrapperRequest>() {
        @Override
        public OrderWrapperRequest createFromParcel(Parcel in) {
            return new OrderWrapperRequest(in);
        }

        @Override
        public OrderWrapperRequest[] newArray(int size) {
            return new OrderWrapperRequest[size];
        }
    };
}
