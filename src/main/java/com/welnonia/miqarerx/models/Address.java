/*
 * Holds a place as an identifier and a readable description, and passes it between Android
 * components through Parcel. The nested Detailed subclass appends latitude, longitude and an
 * editable note after the base fields. The base constructor therefore reads its two strings before
 * Detailed reads the rest. Detailed also builds a display label by joining description and note.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Address implements Parcelable {

    public final String placeId;
    public final String description;

    private Address(Parcel input) {
        placeId = input.readString();
        description = input.readString();
    }

    /**
     * Lets Detailed start from an existing Address by taking its two strings.
     */
    private Address(Address address) {
        this.placeId = address.placeId;
        this.description = address.description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return description;
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeId);
        dest.writeString(description);
    }

    public static class Detailed extends Address implements IDisplayable {
        public final Double lat, lon;
        private String note = null;

        public Detailed(Address address) {
            super(address);
            // A Detailed built from a plain Address has no coordinates, so both start at 0.0
            // instead of null.
            lat = 0.0;
            lon = 0.0;
        }

        private Detailed(Parcel input) {
            super(input);
            lat = input.readDouble();
            lon = input.readDouble();
            note = input.readString();
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public static final Creator<Detailed> CREATOR = new Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeDouble(lat);
            dest.writeDouble(lon);
            dest.writeString(note);
        }

        @Override
        public String getDisplayedName() {
            // TextUtils.isEmpty treats null and empty alike: description "Clinic" with note "Door
            // B" gives "Clinic, Door B"; without a note it gives just "Clinic".
            if (TextUtils.isEmpty(note)) {
                return description;
            } else {
                return description + ", " + note;
            }
        }
    }
}
