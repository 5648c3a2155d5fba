/*
 * Holds one medication reminder (time of day, medication name, on/off flag, repeat type and ring
 * tone) and moves it between Android components as a Parcelable. The tone is kept as its string
 * form and rebuilt into a Uri on each getSound call, so the parcel carries only strings, ints and
 * a byte. Equality and hashing use only sound, hour, minute and name. The alarm receiver uses the
 * hash as its PendingIntent request code, so changing any of those four fields changes which
 * pending alarm the object matches.
 */
package com.welnonia.miqarerx.modules.patient.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MedicationAlarm implements Parcelable {
    private String sound;
    private int hour;
    private int minute;
    private String medicationName;
    private boolean enabled;
    /**
     * The alarm receiver switches on this value against fixed labels such as Every Day to pick the
     * repeat interval.
     */
    private String repeatType;

    /**
     * Stores sound.toString(), so a null sound throws NullPointerException here.
     */
    public MedicationAlarm(int hour, int minute, String medicationName, boolean enabled, Uri sound,
                           String repeatType) {
        this.sound = sound.toString();
        this.hour = hour;
        this.minute = minute;
        this.medicationName = medicationName;
        this.enabled = enabled;
        this.repeatType = repeatType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering only one side would
     * silently swap values, for example hour and minute.
     */
    protected MedicationAlarm(Parcel in) {
        sound = in.readString();
        hour = in.readInt();
        minute = in.readInt();
        medicationName = in.readString();
        // The boolean travels as a single byte, 1 for true and 0 for false.
        enabled = in.readByte() != 0;
        repeatType = in.readString();
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public Uri getSound() {
        return Uri.parse(sound);
    }

    public void setSound(Uri sound) {
        this.sound = sound.toString();
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getMedicationName() {
        return medicationName;
    }

    public void setMedicationName(String medicationName) {
        this.medicationName = medicationName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Ignores enabled and repeatType, so an 8:30 alarm for the same medication and sound equals
     * its disabled copy and hashes the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MedicationAlarm that = (MedicationAlarm) o;

        if (getHour() != that.getHour()) return false;
        if (getMinute() != that.getMinute()) return false;
        if (getSound() != null ? !getSound().equals(that.getSound()) : that.getSound() != null)
            return false;
        return getMedicationName() != null ? getMedicationName().equals(that.getMedicationName()) : that.getMedicationName() == null;
    }

    @Override
    public int hashCode() {
        // Computed as ((h(sound)*31 + hour)*31 + minute)*31 + h(name), over the same four fields
        // equals compares.
        int result = getSound() != null ? getSound().hashCode() : 0;
        result = 31 * result + getHour();
        result = 31 * result + getMinute();
        result = 31 * result + (getMedicationName() != null ? getMedicationName().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MedicationAlarm{" +
                "sound='" + sound + '\'' +
                ", hour=" + hour +
                ", minute=" + minute +
                ", medicationName='" + medicationName + '\'' +
                ", enabled=" + enabled +
                '}';
    }

    public static final Creator<MedicationAlarm> CREATOR = new Creator<MedicationAlarm>() {
        @Override
        public MedicationAlarm createFromParcel(Parcel in) {
            return new MedicationAlarm(in);
        }

        @Override
        public MedicationAlarm[] newArray(int size) {
            return new MedicationAlarm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sound);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeString(medicationName);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(repeatType);
    }
}
