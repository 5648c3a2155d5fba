/*
 * A medication review holding a status, two timestamps, the ids of pharmacist, pharmacy, doctor
 * and patient, an array of Item rows and a result text. All of it is parcelled after Model's id
 * and timestamp. Detailed appends the pharmacist, doctor and pharmacy objects after the base
 * fields. Item holds one drug row with notes, dosage and diagnosis text. editable combines the
 * session role with the status to decide whether the user may change the review. Nullable arrays
 * are written with a length prefix, where -1 stands for null.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class MedReview extends Model {
    /**
     * Review workflow states. Under editable, a pharmacist may change draft and sent_to_pharmacy,
     * and a doctor may change sent_to_doctor. Neither role may change approved, declined or amend.
     */
    public static enum Status {
        approved,
        declined,
        draft,
        amend,
        sent_to_doctor,
        sent_to_pharmacy
    }

    public final Status status;
    public final long   statusAt;
    public final long   createdAt;
    public final int    pharmacistId;
    public final int    pharmacyId;
    public final int    doctorId;

    /**
     * Gson maps this field from the key patient_id. Unlike the other ids it is not final, so it
     * can be assigned after construction.
     */
    @SerializedName("patient_id")
    public int patientId;

    public final Item[] items;

    public String result;

    /**
     * Parcelling Part
     */

    public static final Parcelable.Creator<MedReview> CREATOR = new Parcelable.Creator<MedReview>() {
        @Override
        public MedReview createFromParcel(Parcel in) {
            return new MedReview(in);
        }

        @Override
        public MedReview[] newArray(int size) {
            return new MedReview[size];
        }
    };

    private MedReview(Parcel in) {
        super(in);

        // Reads follow the write order: status, the two longs, the four ints, the item array, then
        // result. Any mismatch shifts every later value.
        this.status = (Status) in.readSerializable();
        this.statusAt = in.readLong();
        this.createdAt = in.readLong();
        this.pharmacistId = in.readInt();
        this.pharmacyId = in.readInt();
        this.doctorId = in.readInt();
        this.patientId = in.readInt();

        // Length prefix for the item array. -1 restores a null array, and any other count sizes
        // the array that readTypedArray then fills. For example, a prefix of 3 followed by three
        // items gives new Item[3].
        final int n = in.readInt();
        if (-1 == n) {
            items = null;
        } else {
            items = new Item[n];
            in.readTypedArray(items, Item.CREATOR);
        }
        this.result = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);

        dst.writeSerializable(status);
        dst.writeLong(statusAt);
        dst.writeLong(createdAt);
        dst.writeInt(pharmacistId);
        dst.writeInt(pharmacyId);
        dst.writeInt(doctorId);
        dst.writeInt(patientId);

        // Mirrors the reader: a null array is written as the single marker -1, with no elements
        // after it.
        if (null == items) {
            dst.writeInt(-1);
        } else {
            dst.writeInt(items.length);
            dst.writeTypedArray(items, 0);
        }
        dst.writeString(result);
    }

    @Override
    public String getDisplayedName() {
        // Always returns null, so anything that displays a review by this name gets no text.
        return null;
    }

    /**
     * && binds tighter than ||, so the test is (pharmacist and draft or sent_to_pharmacy) or
     * (doctor and sent_to_doctor). For example, a pharmacist with an amend review gets false, and
     * a doctor with sent_to_doctor gets true. session and session.access must be non-null, or an
     * exception is thrown.
     */
    public boolean editable(Session session) {
        // a pharmacist edits drafts and reviews sent to the pharmacy, a doctor edits reviews sent to the doctor
        return (P.ROLE_PHARMACIST == session.access.role && (Status.draft == status || Status.sent_to_pharmacy == status) ||
                P.ROLE_DOCTOR == session.access.role && (Status.sent_to_doctor == status));
    }

    public Item findItemById(int medReviewItemId) {
        // Returns null when items is null or empty. Otherwise it returns the last item with a
        // matching id, or null when none matches.
        return Model.findById(medReviewItemId, items);
    }

    @Override
    public String toString() {
        // Prints the items through Arrays.toString, which shows "null" for a null array. result
        // and the inherited id are not part of the text.
        return "MedReview{" +
                "status=" + status +
                ", statusAt=" + statusAt +
                ", createdAt=" + createdAt +
                ", pharmacistId=" + pharmacistId +
                ", pharmacyId=" + pharmacyId +
                ", doctorId=" + doctorId +
                ", patientId=" + patientId +
                ", items=" + Arrays.toString(items) +
                '}';
    }

    //=================================================================================================
    public static class Detailed extends MedReview {
        /**
         * super(in) consumes every MedReview field first. The three nested objects follow in the
         * same order that writeToParcel appends them, each resolved through Model.CLASS_LOADER.
         */
        public final Profile.Simple pharmacist;
        public final Profile.Simple doctor;
        public final Pharmacy       pharmacy;

        /**
         * Parcelling Part
         */

        public static final Parcelable.Creator<Detailed> CREATOR = new Parcelable.Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };

        private Detailed(Parcel in) {
            super(in);

            this.pharmacist = in.readParcelable(Model.CLASS_LOADER);
            this.doctor = in.readParcelable(Model.CLASS_LOADER);
            this.pharmacy = in.readParcelable(Model.CLASS_LOADER);
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);

            dst.writeParcelable(pharmacist, 0);
            dst.writeParcelable(doctor, 0);
            dst.writeParcelable(pharmacy, 0);
        }
    }

    //=================================================================================================
    public static class Item extends Model {
        /**
         * One drug row of a review. The fields set by the constructor are final. notes, the three
         * dosage strings, assessment, goal, plan and diagnose stay mutable, and four of them are
         * mapped by Gson from snake_case keys.
         */
        public final boolean checked;

        @SerializedName("diagnose_id")
        public final int diagnoseId;

        public final int[]  diagnoseIds;
        public final String pharmacistNotes;
        public final String doctorNotes;
        public final String dosage;
        public final int    drugProductId;
        public final String drugProductName;
        public final String din;
        public final String info;

        @SerializedName("notes")
        public String notes;

        @SerializedName("dosage_when")
        public String dailyDosage;

        @SerializedName("dosage_value")
        public String dosageValue;

        @SerializedName("dosage_every")
        public String dosageHourly;

        public String assessment;
        public String goal;
        public String plan;
        public String diagnose;

        /**
         * Sets only the diagnose id, both note fields, dosage and the drug product id. checked
         * becomes false, and diagnoseIds, drugProductName, din and info become null, so
         * getDisplayedName returns null for an item built here.
         */
        public Item(int diagnoseId, String pharmacistNotes, String doctorNotes, String dosage, int drugProductId) {
            this.checked = false;
            this.diagnoseId = diagnoseId;
            this.diagnoseIds = null;
            this.pharmacistNotes = pharmacistNotes;
            this.doctorNotes = doctorNotes;
            this.dosage = dosage;
            this.drugProductId = drugProductId;
            this.drugProductName = null;
            this.din = null;
            this.info = null;
        }

        /**
         * Parcelling Part
         */

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        private Item(Parcel in) {
            super(in);

            // The boolean travels as an int. Only 1 reads back as true; any other value reads as
            // false.
            this.checked = 1 == in.readInt();
            this.diagnoseId = in.readInt();

            // Uses the same -1 null marker as the review's item array. For example, [4, 7] is
            // written as 2, 4, 7, and a null array as -1 alone.
            final int n = in.readInt();
            if (-1 == n) {
                this.diagnoseIds = null;
            } else {
                this.diagnoseIds = new int[n];
                in.readIntArray(diagnoseIds);
            }

            this.pharmacistNotes = in.readString();
            this.doctorNotes = in.readString();
            this.dosage = in.readString();
            this.drugProductId = in.readInt();
            this.drugProductName = in.readString();
            this.din = in.readString();
            // notes is read before info here, which matches writeToParcel but not the declaration
            // order. A new field must be added at the same position in both methods.
            this.notes = in.readString();
            this.info = in.readString();
            this.dailyDosage = in.readString();
            this.dosageValue = in.readString();
            this.dosageHourly = in.readString();
            this.assessment = in.readString();
            this.goal = in.readString();
            this.plan = in.readString();
            this.diagnose = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);

            dst.writeInt(checked ? 1 : 0);
            dst.writeInt(diagnoseId);

            if (null == diagnoseIds) {
                dst.writeInt(-1);
            } else {
                dst.writeInt(diagnoseIds.length);
                dst.writeIntArray(diagnoseIds);
            }

            dst.writeString(pharmacistNotes);
            dst.writeString(doctorNotes);
            dst.writeString(dosage);
            dst.writeInt(drugProductId);
            dst.writeString(drugProductName);
            dst.writeString(din);
            dst.writeString(notes);
            dst.writeString(info);
            dst.writeString(dailyDosage);
            dst.writeString(dosageValue);
            dst.writeString(dosageHourly);
            dst.writeString(assessment);
            dst.writeString(goal);
            dst.writeString(plan);
            dst.writeString(diagnose);
        }

        @Override
        public String getDisplayedName() {
            return this.drugProductName;
        }

        @Override
        public String toString() {
            // Lists most of the item fields. dosageHourly, assessment, goal, plan and diagnose are
            // not part of the text.
            return "Item{" +
                    "checked=" + checked +
                    ", diagnoseId=" + diagnoseId +
                    ", diagnoseIds=" + Arrays.toString(diagnoseIds) +
                    ", pharmacistNotes='" + pharmacistNotes + '\'' +
                    ", doctorNotes='" + doctorNotes + '\'' +
                    ", dosage='" + dosage + '\'' +
                    ", drugProductId=" + drugProductId +
                    ", drugProductName='" + drugProductName + '\'' +
                    ", din='" + din + '\'' +
                    ", info='" + info + '\'' +
                    ", notes='" + notes + '\'' +
                    ", dailyDosage='" + dailyDosage + '\'' +
                    ", dosageValue='" + dosageValue + '\'' +
                    '}';
        }
    }
}
