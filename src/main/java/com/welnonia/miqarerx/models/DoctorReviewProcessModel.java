/*
 * Collects a doctor review: ids for pharmacy, pharmacist, doctor and patient, a signature string,
 * and a list of entries. Each entry holds notes, dosage details, a checked flag, and goal, plan
 * and assessment. Fields are public and mutable, several carry Gson key names, and both the outer
 * model and each Item are written to and rebuilt from a Parcel in matching field order.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DoctorReviewProcessModel implements Parcelable {
    public static class Item implements Parcelable {
        @SerializedName("doctor_notes")
        public String doctorNotes;
        public int id;
        /**
         * Parceled as a single byte, 1 for true; any non-zero byte reads back as true.
         */
        public boolean checked;
        public String dosage;
        @SerializedName("dosage_when")
        public String dosageWhen;
        @SerializedName("dosage_every")
        public String dosageEvery;

        public String goal, plan, assessment;

        public Item() {
        }

        /**
         * Reads in exactly the order writeToParcel writes: notes, id, checked flag, the three
         * dosage strings, then goal, plan and assessment.
         */
        protected Item(Parcel in) {
            doctorNotes = in.readString();
            id = in.readInt();
            checked = in.readByte() != 0;
            dosage = in.readString();
            dosageWhen = in.readString();
            dosageEvery = in.readString();
            goal = in.readString();
            plan = in.readString();
            assessment = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(doctorNotes);
            dest.writeInt(id);
            dest.writeByte((byte) (checked ? 1 : 0));
            dest.writeString(dosage);
            dest.writeString(dosageWhen);
            dest.writeString(dosageEvery);
            dest.writeString(goal);
            dest.writeString(plan);
            dest.writeString(assessment);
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
    }

    @SerializedName("pharmacy_id")
    public int pharmacyId;
    @SerializedName("pharmacist_id")
    public int pharmacistId;
    @SerializedName("doctor_id")
    public int doctorId;
    @SerializedName("patient_id")
    public int patientId;
    @SerializedName("doctor_sign_png")
    public String doctorSign;

    public List<Item> items;

    /**
     * Starts with an empty, modifiable list so items can be added straight away.
     */
    public DoctorReviewProcessModel() {
        items = new ArrayList<>();
    }

    protected DoctorReviewProcessModel(Parcel in) {
        pharmacyId = in.readInt();
        pharmacistId = in.readInt();
        doctorId = in.readInt();
        patientId = in.readInt();
        doctorSign = in.readString();
        // createTypedArrayList reads the count and elements that writeTypedList wrote, and a null
        // list written there comes back as null.
        items = in.createTypedArrayList(Item.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pharmacyId);
        dest.writeInt(pharmacistId);
        dest.writeInt(doctorId);
        dest.writeInt(patientId);
        dest.writeString(doctorSign);
        dest.writeTypedList(items);
    }

    public static final Creator<DoctorReviewProcessModel> CREATOR = new Creator<DoctorReviewProcessModel>() {
        @Override
        public DoctorReviewProcessModel createFromParcel(Parcel in) {
            return new DoctorReviewProcessModel(in);
        }

        @Override
        public DoctorReviewProcessModel[] newArray(int size) {
            return new DoctorReviewProcessModel[size];
        }
    };
}
