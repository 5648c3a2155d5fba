/*
 * Holds a user's name, role number and a per-resource access table, and answers permission checks
 * against that table. Resource ids (R_*) are keys in a SparseArray whose values are bit masks
 * built from the A_* flags, and is() tests a requested mask against the stored value. Role turns a
 * ROLE_* number into a display name. The object travels as a Parcelable that writes the table as a
 * count followed by key/value pairs.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

@SuppressWarnings("WeakerAccess")
public class P implements Parcelable {
    /**
     * Resource ids used as keys in the access table, numbered 1 through 17.
     */
    public static final int R_PATIENT = 1;
    public static final int R_DOCTOR = 2;
    public static final int R_DELIVERY = 3;
    public static final int R_DELIVERY_PING = 4;
    public static final int R_ORDER = 5;
    public static final int R_ORDER_SIGN = 6;
    public static final int R_DELIVERY_ORDER = 7;
    public static final int R_DELIVERY_ORDER_SIGN = 8;
    public static final int R_DRUG = 9;
    public static final int R_DRUG_IMPORT = 10;
    public static final int R_FACILITY = 11;
    public static final int R_ADDRESS = 12;
    public static final int R_PERSON_APPROVAL = 13;
    public static final int R_ROLE = 14;
    public static final int R_PHARMACY = 15;
    public static final int R_PHARMACY_IMPORT = 16;
    public static final int R_MED_REVIEW = 17;

    /**
     * Right flags are single bits starting at bit 1, giving 2, 4, 8, 16 and 32, so they can be
     * OR-ed into one mask; for example, A_VIEW | A_EDIT is 18.
     */
    public static final int A_VIEW = 1 << 1;
    public static final int A_CREATE = 1 << 2;
    public static final int A_DELETE = 1 << 3;
    public static final int A_EDIT = 1 << 4;
    public static final int A_PROCESS = 1 << 5;


    public static final int ROLE_ADMIN = 0;
    public static final int ROLE_DOCTOR = 1;
    public static final int ROLE_DELIVERY = 2;
    public static final int ROLE_PHARMACIST = 3;
    public static final int ROLE_PHARMACY_ADMIN = 4;
    public static final int ROLE_PATIENT = 5;


    public static class Role implements IDisplayable {
        public final int role;
        public final String name;

        /**
         * Maps the role number to a fixed display name. Any number outside 0 to 5 throws a
         * RuntimeException, so callers must pass one of the ROLE_* constants.
         */
        public Role(int role) {
            this.role = role;
            switch (role) {
                case ROLE_ADMIN: {
                    name = "Admin";
                    break;
                }

                case ROLE_DOCTOR: {
                    name = "Doctor";
                    break;
                }

                case ROLE_DELIVERY: {
                    name = "Driver";
                    break;
                }

                case ROLE_PHARMACIST: {
                    name = "Pharmacy Staff";
                    break;
                }

                case ROLE_PHARMACY_ADMIN: {
                    name = "Pharmacy Admin";
                    break;
                }

                case ROLE_PATIENT: {
                    name = "Patient";
                    break;
                }

                default: {
                    throw new RuntimeException("wtf?");
                }
            }
        }

        @Override
        public String getDisplayedName() {
            return name;
        }
    }


    public final String name;
    public final int role;
    /**
     * Keys are resource ids and values are right masks. The constructor keeps the same SparseArray
     * reference it was given.
     */
    private final SparseArray<Integer> access;


    public P(String name, int role, SparseArray<Integer> access) {
        this.name = name;
        this.role = role;
        this.access = access;
    }


    /************************************************/
    /******************** Parcelable ****************/
    /************************************************/


    private P(Parcel input) {
        name = input.readString();
        role = input.readInt();
        // The pair count comes first, then n key/value pairs. The SparseArray is presized to n and
        // filled in the order the pairs were written.
        int n = input.readInt();
        access = new SparseArray<>(n);
        for (int i = 0; i != n; ++i) {
            access.put(input.readInt(), input.readInt());
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeString(name);
        output.writeInt(role);

        int n = access.size();
        output.writeInt(n);
        for (int i = 0; i != n; ++i) {
            output.writeInt(access.keyAt(i));
            output.writeInt(access.valueAt(i));
        }
    }


    public static final Creator<P> CREATOR = new Creator<P>() {
        @Override
        public P createFromParcel(Parcel input) {
            return new P(input);
        }

        @Override
        public P[] newArray(int size) {
            return new P[size];
        }
    };


    /************************************************/
    /******************** Computed ******************/
    /************************************************/


    /** Checks whether all the given rights are granted for the resource. */
    public boolean is(int resourceId, int rights) {
        // A resource with no entry grants nothing. Otherwise every requested bit must be present.
        // With a stored value of 6 (A_VIEW | A_CREATE), asking for A_VIEW gives 6 & 2 = 2 and
        // returns true. Asking for A_VIEW | A_DELETE gives 6 & 10 = 2, which is not 10, so it
        // returns false. A rights value of 0 returns true for any resource that has an entry.
        Integer value = access.get(resourceId, null);
        if (value == null) {
            return false;
        }

        return (value & rights) == rights;
    }
}
