/*
 * Holds three lists, history and favourites of Drug items plus the Formulary entries, and moves
 * them through a Parcel. The constructor reads the lists back in the order writeToParcel writes
 * them: history, formularies, favourites.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DrugHomeContext implements Parcelable {
    public final ArrayList<Drug>      history      = new ArrayList<Drug>();
    public final ArrayList<Formulary> formularies  = new ArrayList<Formulary>();
    public final ArrayList<Drug>      favourites   = new ArrayList<Drug>();
    
    /**
     * Parcelling Part
     */
    
    public static final Parcelable.Creator<DrugHomeContext> CREATOR = new Parcelable.Creator<DrugHomeContext>() {
        public DrugHomeContext createFromParcel(Parcel in) {
            return new DrugHomeContext(in);
        }
        
        public DrugHomeContext[] newArray(int size) {
            return new DrugHomeContext[size];
        }
    };
    
    private DrugHomeContext(Parcel in) {
        // Reads must follow the write order exactly. Swapping two reads would hand Formulary data
        // to Drug.CREATOR, or the reverse, and every later value would be misread.
        in.readTypedList(history, Drug.CREATOR);
        in.readTypedList(formularies, Formulary.CREATOR);
        in.readTypedList(favourites, Drug.CREATOR);
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(history);
        out.writeTypedList(formularies);
        out.writeTypedList(favourites);
    }
}
