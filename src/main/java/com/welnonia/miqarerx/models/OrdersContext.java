/*
 * Bundles the lists needed to show orders into one Parcelable: patients, pharmacies, doctors and
 * the orders themselves. Each array is written as a count followed by its elements, with -1
 * marking a null array. The constructor and writeToParcel must keep the same four-array order.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class OrdersContext implements Parcelable {
    public final Profile.Simple[] patients;
    public final Pharmacy[] pharmacies;
    public final Profile.Simple[] doctors;
    public final Order[] list;


    /**
     * An explicit count comes before each array. A count of -1 gives a null field. Any other value
     * sizes the array that readTypedArray then fills, so an empty array comes back empty rather
     * than null.
     */
    private OrdersContext(Parcel input) {
        int length = input.readInt();
        if (length == -1) {
            patients = null;
        }
        else {
            // Patients and doctors are rebuilt through Profile.Simple.CREATOR, so they come back
            // as plain Simple instances whatever subclass was written.
            patients = new Profile.Simple[length];
            input.readTypedArray(patients, Profile.Simple.CREATOR);
        }

        length = input.readInt();
        if (length == -1) {
            pharmacies = null;
        }
        else {
            pharmacies = new Pharmacy[length];
            input.readTypedArray(pharmacies, Pharmacy.CREATOR);
        }

        length = input.readInt();
        if (length == -1) {
            doctors = null;
        }
        else {
            doctors = new Profile.Simple[length];
            input.readTypedArray(doctors, Profile.Simple.CREATOR);
        }

        length = input.readInt();
        if (length == -1) {
            list = null;
        }
        else {
            list = new Order[length];
            input.readTypedArray(list, Order.CREATOR);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // The count is written before writeTypedArray so the reader can size the array first.
        // Elements get flags 0 rather than the flags passed in.
        if (patients == null) {
            output.writeInt(-1);
        }
        else {
            output.writeInt(patients.length);
            output.writeTypedArray(patients, 0);
        }

        if (pharmacies == null) {
            output.writeInt(-1);
        }
        else {
            output.writeInt(pharmacies.length);
            output.writeTypedArray(pharmacies, 0);
        }


        if (doctors == null) {
            output.writeInt(-1);
        }
        else {
            output.writeInt(doctors.length);
            output.writeTypedArray(doctors, 0);
        }


        if (list == null) {
            output.writeInt(-1);
        }
        else {
            output.writeInt(list.length);
            output.writeTypedArray(list, 0);
        }
    }


    public static final Creator<OrdersContext> CREATOR = new Creator<OrdersContext>() {
        @Override
        public OrdersContext createFromParcel(Parcel input) {
            return new OrdersContext(input);
        }

        @Override
        public OrdersContext[] newArray(int size) {
            return new OrdersContext[size];
        }
    };
}
