/*
 * Bundles delivery orders with the patients and facilities they refer to, so
 * DeliveryOrder.getDisplayedRecipient can resolve ids against data that travels in the same
 * parcel. Each array is parceled as its length followed by its typed elements, in the order
 * orders, patients, facilities.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DeliveryOrdersContext implements Parcelable {
    public final DeliveryOrder[] orders;
    public final Profile.Simple[] patients;
    public final Facility[] facilities;

    private DeliveryOrdersContext(Parcel input) {
        // Each length prefix sizes an array before readTypedArray fills it, so the read order must
        // match the writes in writeToParcel exactly.
        orders = new DeliveryOrder[input.readInt()];
        input.readTypedArray(orders, DeliveryOrder.CREATOR);
        patients = new Profile.Simple[input.readInt()];
        input.readTypedArray(patients, Profile.Simple.CREATOR);
        facilities = new Facility[input.readInt()];
        input.readTypedArray(facilities, Facility.CREATOR);
    }

    public static final Creator<DeliveryOrdersContext> CREATOR = new Creator<DeliveryOrdersContext>() {
        @Override
        public DeliveryOrdersContext createFromParcel(Parcel in) {
            return new DeliveryOrdersContext(in);
        }

        @Override
        public DeliveryOrdersContext[] newArray(int size) {
            return new DeliveryOrdersContext[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orders.length);
        dest.writeTypedArray(orders, 0);
        dest.writeInt(patients.length);
        dest.writeTypedArray(patients, 0);
        dest.writeInt(facilities.length);
        dest.writeTypedArray(facilities, 0);
    }
}
