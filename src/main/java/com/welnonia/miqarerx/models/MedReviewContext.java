/*
 * Bundles the review list with the pharmacists, doctors, patients and pharmacies it refers to,
 * parcelled as length-prefixed arrays. Only patients may be null in the parcel, marked by a length
 * of -1. The other four arrays are written using .length and must be non-null when writeToParcel
 * runs. The find methods resolve an id against one array each through Model.findById. The two
 * review getters pick a review for a doctor or a default review.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MedReviewContext implements Parcelable {
    public MedReview[]         list;
    public final Profile.Simple[] pharmacists;
    public final Profile.Simple[] doctors;
    public final Profile.Simple[] patients;
    public final Pharmacy[]       pharmacies;

    /**
     * Parcelling Part
     */

    public static final Parcelable.Creator<MedReviewContext> CREATOR = new Parcelable.Creator<MedReviewContext>() {
        public MedReviewContext createFromParcel(Parcel in) {
            return new MedReviewContext(in);
        }

        public MedReviewContext[] newArray(int size) {
            return new MedReviewContext[size];
        }
    };

    private MedReviewContext(Parcel in) {
        // Each array is sized from the int just before it, then filled by readTypedArray, so the
        // reads must mirror the writes in writeToParcel exactly.
        list = new MedReview[in.readInt()];
        in.readTypedArray(list, MedReview.CREATOR);
        pharmacists = new Profile.Simple[in.readInt()];
        in.readTypedArray(pharmacists, Profile.Simple.CREATOR);
        doctors = new Profile.Simple[in.readInt()];
        in.readTypedArray(doctors, Profile.Simple.CREATOR);
        final int n = in.readInt();
        if (-1 == n) {
            patients = null;
        } else {
            patients = new Profile.Simple[n];
            in.readTypedArray(patients, Profile.Simple.CREATOR);
        }
        pharmacies = new Pharmacy[in.readInt()];
        in.readTypedArray(pharmacies, Pharmacy.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(list.length);
        out.writeTypedArray(list, 0);
        out.writeInt(pharmacists.length);
        out.writeTypedArray(pharmacists, 0);
        out.writeInt(doctors.length);
        out.writeTypedArray(doctors, 0);
        if (null == patients) {
            out.writeInt(-1);
        } else {
            out.writeInt(patients.length);
            out.writeTypedArray(patients, 0);
        }
        out.writeInt(pharmacies.length);
        out.writeTypedArray(pharmacies, 0);
    }

    /**
     * Walks the list from the front and returns the first review for this doctor whose status is
     * sent_to_doctor or amend. Returns null when none matches or the list is null.
     */
    public MedReview getDoctorEditableMedReview(int doctorId) {
        if (null != list) {
            for (int i = 0; i < list.length; i++) {
                final MedReview medReview = list[i];
                if (doctorId == medReview.doctorId &&
                        (MedReview.Status.sent_to_doctor == medReview.status || MedReview.Status.amend == medReview.status)) {
                    return medReview;
                }
            }
        }

        return null;
    }

    /**
     * With id 0 it returns the first review in the list. With id 12 it returns the review whose id
     * is 12, or null if there is none. A null or empty list gives null for any id.
     */
    public MedReview getDefaultMedReview(int medReviewID) {
        if (null == list || 0 == list.length) {
            return null;
        } else {
            if (0 == medReviewID) {
                return list[0];
            } else {
                return this.findMedReviewById(medReviewID);
            }
        }
    }

    public MedReview findMedReviewById(int id) {
        return Model.findById(id, list);
    }

    public Profile.Simple findDoctorById(int id) {
        return Model.findById(id, doctors);
    }

    public Profile.Simple findPatientById(int id) {
        return Model.findById(id, patients);
    }

    public Pharmacy findPharmacyById(int id) {
        return Model.findById(id, pharmacies);
    }

    public Profile.Simple findPharmacistById(int id) {
        return Model.findById(id, pharmacists);
    }
}
