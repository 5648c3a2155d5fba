/*
 * Carries a pharmacy review: pharmacy, pharmacist, doctor and patient ids, two signature strings
 * and a list of per-medication Item entries. Gson maps the fields through their SerializedName
 * keys. Both classes implement Parcelable so the model can travel between Android components. Each
 * class writes its fields in one fixed order in writeToParcel and reads them back in the same
 * order in its Parcel constructor. The outer class hands its item list to Item.CREATOR.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReviewProcessModel implements Parcelable {
    @SerializedName("pharmacy_id")
    public int pharmacyId;

    @SerializedName("pharmacist_id")
    public int pharmacistId;

    @SerializedName("patient_sign_png")
    public String patientSignPng;

    @SerializedName("pharmacist_sign_png")
    public String pharmacistSignPng;

    @SerializedName("doctor_id")
    public int doctorId;

    @SerializedName("patient_id")
    public int patientId;

    /**
     * Has no SerializedName, so Gson uses the key items. It starts empty for the no-argument
     * constructor, but the Parcel constructor replaces it with whatever createTypedArrayList
     * returns.
     */
    public List<Item> items = new ArrayList<>();

    public ReviewProcessModel() {
    }

    /**
     * Reads must follow writeToParcel exactly: pharmacyId, pharmacistId, the two signatures,
     * doctorId, patientId, then the list. Swapping any two reads shifts every later value.
     */
    protected ReviewProcessModel(Parcel in) {
        pharmacyId = in.readInt();
        pharmacistId = in.readInt();
        patientSignPng = in.readString();
        pharmacistSignPng = in.readString();
        doctorId = in.readInt();
        patientId = in.readInt();
        items = in.createTypedArrayList(Item.CREATOR);
    }

    public static final Creator<ReviewProcessModel> CREATOR = new Creator<ReviewProcessModel>() {
        @Override
        public ReviewProcessModel createFromParcel(Parcel in) {
            return new ReviewProcessModel(in);
        }

        @Override
        public ReviewProcessModel[] newArray(int size) {
            return new ReviewProcessModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(pharmacyId);
        parcel.writeInt(pharmacistId);
        parcel.writeString(patientSignPng);
        parcel.writeString(pharmacistSignPng);
        parcel.writeInt(doctorId);
        parcel.writeInt(patientId);
        // Writes the list length followed by each Item through its own writeToParcel, which
        // createTypedArrayList(Item.CREATOR) in the Parcel constructor reverses.
        parcel.writeTypedList(items);
    }

    @Override
    public String toString() {
        // Includes every field except patientSignPng.
        return "ReviewProcessModel{" +
                "pharmacyId=" + pharmacyId +
                ", pharmacistId=" + pharmacistId +
                ", pharmacistSignPng='" + pharmacistSignPng + '\'' +
                ", doctorId=" + doctorId +
                ", patientId=" + patientId +
                ", items=" + items +
                '}';
    }

    public static class Item implements Parcelable {
        @SerializedName("diagnose_id")
        public long diagnoseId;

        @SerializedName("pharmacist_notes")
        public String pharmacistNotes;

        /**
         * These fields carry no SerializedName, so their JSON keys are the field names themselves.
         */
        public boolean checked;
        public String dosage;

        @SerializedName("dosage_when")
        public String dosageWhen;

        @SerializedName("dosage_every")
        public String dosageEvery;

        public String goal;
        public String plan;
        public String assessment;

        @SerializedName("medication_id")
        public long medicationId;

        public Item() {
        }

        /**
         * Mirrors Item.writeToParcel field for field: diagnoseId, notes, checked, the three dosage
         * strings, goal, plan, assessment, medicationId.
         */
        protected Item(Parcel in) {
            diagnoseId = in.readLong();
            pharmacistNotes = in.readString();
            // The checked flag travels as a byte: writeToParcel stores 1 for true and 0 for false,
            // and any nonzero byte reads back as true.
            checked = in.readByte() != 0;
            dosage = in.readString();
            dosageWhen = in.readString();
            dosageEvery = in.readString();
            goal = in.readString();
            plan = in.readString();
            assessment = in.readString();
            medicationId = in.readLong();
        }

        @Override
        public String toString() {
            return "Item{" +
                    "diagnoseId=" + diagnoseId +
                    ", pharmacistNotes='" + pharmacistNotes + '\'' +
                    ", checked=" + checked +
                    ", dosage='" + dosage + '\'' +
                    ", dosageWhen='" + dosageWhen + '\'' +
                    ", dosageEvery='" + dosageEvery + '\'' +
                    ", goal='" + goal + '\'' +
                    ", plan='" + plan + '\'' +
                    ", assessment='" + assessment + '\'' +
                    ", medicationId=" + medicationId +
                    '}';
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(diagnoseId);
            parcel.writeString(pharmacistNotes);
            parcel.writeByte((byte) (checked ? 1 : 0));
            parcel.writeString(dosage);
            parcel.writeString(dosageWhen);
            parcel.writeString(dosageEvery);
            parcel.writeString(goal);
            parcel.writeString(plan);
            parcel.writeString(assessment);
            parcel.writeLong(medicationId);
        }
    }

}
