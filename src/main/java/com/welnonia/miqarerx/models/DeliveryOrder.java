/*
 * Models a delivery order in two forms. The summary form keeps only patient and facility ids and
 * resolves a recipient label lazily against a DeliveryOrdersContext, caching the text; summaries
 * sort by id, highest first. Detailed carries the full recipient, pharmacy, signature flags,
 * barcodes and notes. It derives the recipient name and address from whichever of patient or
 * facility is present. Both forms parcel their fields after DatedModel's, and each private Parcel
 * constructor reads in exactly the order its writeToParcel writes.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DeliveryOrder extends DatedModel {
    public final Date timeFrom, timeTo;
    public final OrderStatus status;
    /**
     * An id of 0 means no such recipient; getDisplayedRecipient tests the patient id before the
     * facility id.
     */
    public final int patientId, facilityId;

    /**
     * Filled on the first getDisplayedRecipient call and not parceled, so a copy rebuilt from a
     * Parcel computes it again.
     */
    private String cachedDisplayedRecipient;

    private DeliveryOrder(Parcel input) {
        super(input);
        timeFrom = (Date) input.readSerializable();
        timeTo = (Date) input.readSerializable();
        status = (OrderStatus) input.readSerializable();
        patientId = input.readInt();
        facilityId = input.readInt();
    }

    public static final Creator<DeliveryOrder> CREATOR = new Creator<DeliveryOrder>() {
        @Override
        public DeliveryOrder createFromParcel(Parcel in) {
            return new DeliveryOrder(in);
        }

        @Override
        public DeliveryOrder[] newArray(int size) {
            return new DeliveryOrder[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(timeFrom);
        dest.writeSerializable(timeTo);
        dest.writeSerializable(status);
        dest.writeInt(patientId);
        dest.writeInt(facilityId);
    }

    @Override
    public String getDisplayedName() {
        return "ID #" + id;
    }

    /**
     * Searches the context arrays by id, patients first. A patientId of 7 matching an entry with
     * id 7 gives "Patient - " plus that entry's displayed name. When both ids are 0 the result is
     * the empty string. If an id matches no entry, the cache stays null, so null is returned and
     * the search runs again on the next call.
     */
    public String getDisplayedRecipient(DeliveryOrdersContext doc) {
        if (cachedDisplayedRecipient == null) {
            if (patientId != 0) {
                for (int i = 0; i < doc.patients.length; i++) {
                    if (doc.patients[i].id == patientId) {
                        cachedDisplayedRecipient = "Patient - " + doc.patients[i].getDisplayedName();
                        break;
                    }
                }
            } else if (facilityId != 0) {
                for (int i = 0; i < doc.facilities.length; i++) {
                    if (doc.facilities[i].id == facilityId) {
                        cachedDisplayedRecipient = "Facility - " + doc.facilities[i].getDisplayedName();
                        break;
                    }
                }
            } else {
                cachedDisplayedRecipient = "";
            }
        }

        return cachedDisplayedRecipient;
    }

    @Override
    public int compareTo(DatedModel another) {
        // Replaces the date ordering with id, descending, so id 12 sorts before id 5 whatever the
        // creation times. Any DatedModel that is not a DeliveryOrder makes the cast throw
        // ClassCastException.
        int aId = ((DeliveryOrder) another).id;

        if (aId > id) {
            return 1;
        } else if (aId < id) {
            return -1;
        } else /* aId == id */ {
            return 0;
        }
    }

    public static class Detailed extends DatedModel {
        public final Date timeFrom, timeTo;
        public final OrderStatus status;
        public final Recipient recipient;
        public final Pharmacy pharmacy;
        public final boolean hasRecipientSign, hasDeliverySign;
        public final boolean recipientSignRequired, deliverySignRequired;
        public final Barcode[] barcodes;
        public final String notes;

        /**
         * Holds the two possible recipients; getRecipientName and getRecipientAddress need at
         * least one set and prefer the patient when both are.
         */
        public static class Recipient implements Parcelable {
            public final Facility facility;
            public final Patient.Detailed patient;

            private Recipient(Parcel input) {
                facility = input.readParcelable(CLASS_LOADER);
                patient = input.readParcelable(CLASS_LOADER);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // writeParcelable records each object's class name with its data, so the
                // constructor can rebuild it through readParcelable.
                dest.writeParcelable(facility, 0);
                dest.writeParcelable(patient, 0);
            }

            public static final Creator<Recipient> CREATOR = new Creator<Recipient>() {
                @Override
                public Recipient createFromParcel(Parcel in) {
                    return new Recipient(in);
                }

                @Override
                public Recipient[] newArray(int size) {
                    return new Recipient[size];
                }
            };
        }

        private Detailed(Parcel input) {
            super(input);
            timeFrom = (Date) input.readSerializable();
            timeTo = (Date) input.readSerializable();
            status = (OrderStatus) input.readSerializable();
            recipient = input.readParcelable(CLASS_LOADER);
            pharmacy = input.readParcelable(CLASS_LOADER);
            // Booleans travel as ints, 1 for true; any other value reads back as false.
            hasRecipientSign = input.readInt() == 1;
            hasDeliverySign = input.readInt() == 1;
            recipientSignRequired = input.readInt() == 1;
            deliverySignRequired = input.readInt() == 1;
            // A count of -1 marks a null array, which differs from an empty one written as 0. For
            // 3 barcodes the count is 3, and readTypedArray fills the pre-sized array.
            int c = input.readInt();
            if (c == -1) {
                barcodes = null;
            } else {
                barcodes = new Barcode[c];
                input.readTypedArray(barcodes, Barcode.CREATOR);
            }
            notes = input.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSerializable(timeFrom);
            dest.writeSerializable(timeTo);
            dest.writeSerializable(status);
            dest.writeParcelable(recipient, 0);
            dest.writeParcelable(pharmacy, 0);
            dest.writeInt(hasRecipientSign ? 1 : 0);
            dest.writeInt(hasDeliverySign ? 1 : 0);
            dest.writeInt(recipientSignRequired ? 1 : 0);
            dest.writeInt(deliverySignRequired ? 1 : 0);
            // Writes the -1 sentinel the constructor checks for, so a null array stays null after
            // the round trip.
            if (barcodes == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(barcodes.length);
                dest.writeTypedArray(barcodes, 0);
            }
            dest.writeString(notes);
        }

        @Override
        public String getDisplayedName() {
            return "#" + id;
        }

        /**
         * Prefers the patient when set; with neither patient nor facility present it throws
         * RuntimeException.
         */
        public String getRecipientName() {
            if (recipient.patient != null) {
                return "Patient - " + recipient.patient.getDisplayedName();
            } else if (recipient.facility != null) {
                return "Facility - " + recipient.facility.getDisplayedName();
            } else {
                throw new RuntimeException("wtf?");
            }
        }

        /**
         * Same choice as getRecipientName: the patient's profile address, else the facility's
         * address, else a RuntimeException.
         */
        public Address.Detailed getRecipientAddress() {
            if (recipient.patient != null) {
                return recipient.patient.getProfile().getAddress();
            } else if (recipient.facility != null) {
                return recipient.facility.address;
            } else {
                throw new RuntimeException("wtf?");
            }
        }

        public static final Creator<Detailed> CREATOR = new Creator<Detailed>() {
            @Override
            public Detailed createFromParcel(Parcel in) {
                return new Detailed(in);
            }

            @Override
            public Detailed[] newArray(int size) {
                return new Detailed[size];
            }
        };
    }
}
