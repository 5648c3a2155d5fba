/*
 * Holds a logged-in session: a person id, an access object of type P, a token, an expiry time in
 * epoch milliseconds, a login, a GCM token and directId. Rights checks are delegated to access.
 * Validity, and ordering between sessions, come only from comparing expiry times. The only
 * constructor reads a Parcel, in the same field order that writeToParcel uses.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Session implements Parcelable {
    public final int personId;
    public final P access;
    public final String token;
    private final long expireAtMillis;
    private String login;
    private String gcmToken;
    public final int directId;

    private Session(Parcel input) {
        this.personId = input.readInt();
        this.access = input.readParcelable(Model.CLASS_LOADER);
        this.token = input.readString();
        this.expireAtMillis = input.readLong();
        this.login = input.readString();
        this.gcmToken = input.readString();
        this.directId = input.readInt();

    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.personId);
        out.writeParcelable(this.access, 0);
        out.writeString(this.token);
        out.writeLong(this.expireAtMillis);
        out.writeString(this.login);
        out.writeString(this.gcmToken);
        out.writeInt(this.directId);
    }

    public boolean is(int resource, int rights) {
        return this.access.is(resource, rights);
    }

    /**
     * Compares the expiry against the device clock, so a session expiring exactly now already
     * counts as invalid.
     */
    public boolean isValid() {
        return this.expireAtMillis > System.currentTimeMillis();
    }

    /**
     * Both comparisons are strict, so two sessions with equal expiry are neither older nor newer
     * than each other.
     */
    public boolean isOlderThan(Session other) {
        return this.expireAtMillis < other.expireAtMillis;
    }

    public boolean isNewerThan(Session other) {
        return this.expireAtMillis > other.expireAtMillis;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel parcel) {
            return new Session(parcel);
        }

        @Override
        public Session[] newArray(int i) {
            return new Session[i];
        }
    };


    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public String getGcmToken() {
        return gcmToken;
    }
}
