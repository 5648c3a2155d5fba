/*
 * Holds scanned barcode text together with where it came from, camera or linear_pro, and carries
 * both through Parcel after the base Model fields. The text also serves as the displayed name.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode extends Model {
    public enum Source {
        camera,
        linear_pro
    }

    public final String content;
    public final Source source;

    public Barcode(String content, Source source) {
        this.content = content;
        this.source = source;
    }

    private Barcode(Parcel input) {
        super(input);
        content = input.readString();
        // The enum is written with writeSerializable and read back the same way, so it round-trips
        // by constant name.
        source = (Source) input.readSerializable();
    }

    @Override
    public String getDisplayedName() {
        return content;
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
        dest.writeSerializable(source);
    }
}
