/*
 * A named formulary keyed by Model's id, with two shared entries: ALL with id 0 and FAVOURITES
 * with id -1. The name is both the displayed text and the only sort key.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Formulary extends Model implements Comparable<Formulary> {
    public final static Formulary ALL = new Formulary(0, "All");
    public final static Formulary FAVOURITES = new Formulary(-1, "Favourites");
    
    public final String name;
    
    /**
     * Parcelling Part
     */
    
    public static final Parcelable.Creator<Formulary> CREATOR = new Parcelable.Creator<Formulary>() {
        public Formulary createFromParcel(Parcel in) {
            return new Formulary(in);
        }
        
        public Formulary[] newArray(int size) {
            return new Formulary[size];
        }
    };
    
    private Formulary(Parcel in) {
        super(in);
        this.name = in.readString();
    }
    
    public Formulary(int id, String name) {
        this.name = name;
        this.setId(id);
    }
    
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(name);
    }
    
    @Override
    public String getDisplayedName() {
        return this.name;
    }
    
    @Override
    public int compareTo(Formulary o) {
        // Compares names alone, so two formularies with equal names but different ids rank as
        // equal. A null name on either side throws NullPointerException.
        return this.name.compareTo(o.name);
    }
}
