/*
 * A facility record carrying a name, a detailed address, main phone and fax numbers, and a primary
 * contact profile. It is parcelled after Model's id and timestamp. The parcel constructor lets
 * super(in) consume those two values first, then reads the five fields in the order writeToParcel
 * writes them. The nested address and contact travel as parcelables resolved through
 * Model.CLASS_LOADER.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;

public class Facility extends Model {
    public final String name;
    public final Address.Detailed address;
    public final String mainPhone;
    public final String mainFax;
    public final Profile primaryContact;
    
    /**
     * Parcelling Part
     */
    
    public static final Creator<Facility> CREATOR = new Creator<Facility>() {
        @Override
        public Facility createFromParcel(Parcel in) {
            return new Facility(in);
        }
        
        @Override
        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };
    
    private Facility(Parcel in) {
        super(in);
        this.name = in.readString();
        this.address = in.readParcelable(Model.CLASS_LOADER);
        this.mainPhone = in.readString();
        this.mainFax = in.readString();
        this.primaryContact = in.readParcelable(Model.CLASS_LOADER);
    }
    
    /**
     * Calls Model's no-argument constructor, so the id stays null and the timestamp stays 0 until
     * setId or setWhen is called.
     */
    public Facility(String name, Address.Detailed address, String mainPhone, String mainFax, Profile primaryContact) {
        this.name = name;
        this.address = address;
        this.mainPhone = mainPhone;
        this.mainFax = mainFax;
        this.primaryContact = primaryContact;
    }
    
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(name);
        dst.writeParcelable(address, 0);
        dst.writeString(mainPhone);
        dst.writeString(mainFax);
        dst.writeParcelable(primaryContact, 0);
    }
    
    @Override
    public String getDisplayedName() {
        return this.name;
    }
}
