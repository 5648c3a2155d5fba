/*
 * Holds a sign-up session string and personId and parcels them in that order. The protected Parcel
 * constructor lets subclasses such as SignUpEmailRs read these two fields first, before their own.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SignUpSession implements Parcelable {
    public final String session;
    public final int personId;

    protected SignUpSession(Parcel in) {
        this.session = in.readString();
        this.personId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.session);
        out.writeInt(this.personId);
    }

    /**
     * Subclasses declare their own CREATOR, because this one always builds a plain SignUpSession.
     */
    public static final Creator<SignUpSession> CREATOR = new Creator<SignUpSession>() {
        @Override
        public SignUpSession createFromParcel(Parcel in) {
            return new SignUpSession(in);
        }

        @Override
        public SignUpSession[] newArray(int size) {
            return new SignUpSession[size];
        }
    };
}
