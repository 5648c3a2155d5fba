/*
 * Extends SignUpSession with a profile, an npi string and a role, parceling the parent's fields
 * first and its own after them.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;

public class SignUpEmailRs extends SignUpSession {
    public final Profile profile;
    public final String npi;
    /**
     * Not sent over wire.
     */
    private transient int role;

    public SignUpEmailRs(Parcel in) {
        super(in);
        this.profile = in.readParcelable(Model.CLASS_LOADER);
        this.npi = in.readString();
        this.role = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);
        out.writeParcelable(this.profile, 0);
        out.writeString(this.npi);
        // Being transient keeps role out of Gson's JSON, yet it is still parceled here, so a role
        // set through setRole survives passing between components.
        out.writeInt(this.role);
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return role;
    }

    public static final Creator<SignUpEmailRs> CREATOR = new Creator<SignUpEmailRs>() {
        @Override
        public SignUpEmailRs createFromParcel(Parcel in) {
            return new SignUpEmailRs(in);
        }

        @Override
        public SignUpEmailRs[] newArray(int size) {
            return new SignUpEmailRs[size];
        }
    };
}
