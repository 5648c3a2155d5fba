/*
 * Describes a pharmacy: its system type, name, address, phones, fax, working hours and an optional
 * distance. Type supplies the display name for each pharmacy system, with pro shown as "Other".
 * Instances are Parcelable, writing the Model base fields first and then each field in a fixed
 * order that the parcel constructor reads back.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("SpellCheckingInspection")
public class Pharmacy extends Model implements Cloneable {
    public enum Type implements IDisplayable {
        ari("ARI"),
        kroll("Kroll"),
        telus("Telus"),
        pharma_clik_rx("Pharma Clik Rx"),
        pro("Other");


        private final String displayedName;


        Type(String displayedName) {
            this.displayedName = displayedName;
        }


        @Override
        public String getDisplayedName() {
            return displayedName;
        }
    }


    public final Type type;
    public final String name;
    public final Address.Detailed address;
    public final String mainPhone;
    public final String mainFax;
    public final String rxPhone;
    public final String workingHours;
    /**
     * A boxed Double so it can be null. The public constructor always leaves it null, so only a
     * parcel can carry a value.
     */
    public final Double distance;


    public Pharmacy(
            Type type,
            String name,
            Address.Detailed address,
            String mainPhone,
            String mainFax,
            String rxPhone,
            String workingHours) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.mainPhone = mainPhone;
        this.mainFax = mainFax;
        this.rxPhone = rxPhone;
        this.workingHours = workingHours;
        this.distance = null;
    }


    /************************************************/
    /******************** Parcelable ****************/
    /************************************************/


    @Override
    public void writeToParcel(Parcel output, int flags) {
        super.writeToParcel(output, flags);
        // Type and distance go through writeSerializable, which accepts null, so a missing type or
        // distance comes back as null.
        output.writeSerializable(type);
        output.writeString(name);
        output.writeParcelable(address, 0);
        output.writeString(mainPhone);
        output.writeString(mainFax);
        output.writeString(rxPhone);
        output.writeString(workingHours);
        output.writeSerializable(distance);
    }


    /**
     * Reads the fields after the base fields, in the same order writeToParcel writes them. The
     * casts depend on that order.
     */
    protected Pharmacy(Parcel input) {
        super(input);
        type = (Type)input.readSerializable();
        name = input.readString();
        address = input.readParcelable(CLASS_LOADER);
        mainPhone = input.readString();
        mainFax = input.readString();
        rxPhone = input.readString();
        workingHours = input.readString();
        distance = (Double)input.readSerializable();
    }


    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        @Override
        public Pharmacy createFromParcel(Parcel input) {
            return new Pharmacy(input);
        }

        @Override
        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };


    /************************************************/
    /******************** Accessors *****************/
    /************************************************/


    @Override
    public String getDisplayedName() {
        // The pharmacy name doubles as its displayed name.
        return name;
    }
}
