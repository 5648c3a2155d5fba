/*
 * Describes one allergy by name, reaction text and severity level, with setters for editing and
 * Parcel support for passing it between components. Base Model fields are parceled first by super,
 * then the three allergy fields in a fixed order that the private constructor reads back.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Allergy extends Model {
    public enum Severity {
        moderate("Moderate"),
        severe("Severe"),
        low("Low");

        /**
         * Display text for the level, separate from the lowercase constant name.
         */
        public final String label;

        Severity(String label) {
            this.label = label;
        }
    }

    private String name;
    private String reaction;
    private Severity severity;

    private Allergy(Parcel input) {
        super(input);
        name = input.readString();
        reaction = input.readString();
        // The enum goes through Java serialization, so a null severity comes back as null.
        severity = (Severity) input.readSerializable();
    }

    /**
     * No-argument constructor for a new allergy that is then filled through the setters.
     */
    public Allergy() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public static final Creator<Allergy> CREATOR = new Creator<Allergy>() {
        @Override
        public Allergy createFromParcel(Parcel in) {
            return new Allergy(in);
        }

        @Override
        public Allergy[] newArray(int size) {
            return new Allergy[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(reaction);
        dest.writeSerializable(severity);
    }

    @Override
    public String getDisplayedName() {
        return name;
    }
}
