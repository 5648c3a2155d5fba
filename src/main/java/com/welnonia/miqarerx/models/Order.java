/*
 * A prescription order that links patient, pharmacy and doctor ids with a status, a status date
 * and a delivery-or-pickup choice, built on DatedModel. Detailed adds the patient and pharmacy
 * objects, a doctor-signature flag and Item rows. Item is one drug line with quantity, refills,
 * dosage, duration and handling flags, changed through setters. Each class writes its own fields
 * after super.writeToParcel and reads them after super(in) in the same order. Orders sort by
 * statusAt with the newest first and show their date through Utils.dateAndTime.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnonia.miqarerx.utils.Utils;

import java.util.Date;

public class Order extends DatedModel {
    /**
     * Parcelled through writeSerializable and readSerializable, like status and statusAt.
     */
    public static enum PreferredVia {delivery, pickup}

    public final int             patientId;
    public final int             pharmacyId;
    public final int             doctorId;
    public final OrderStatus     status;
    public final Date            statusAt;
    public final PreferredVia    preferredVia; //delivery or pickup

    //=================================================================================================
    public static class Detailed extends Order {
        /**
         * Parcel layout after Order's fields: hasDoctorSign as an int, then pharmacy, then
         * patient, then the length-prefixed items. Pharmacy comes before patient, unlike the
         * declaration order, so keep the reader and writer aligned.
         */
        public final Patient.Detailed patient;
        public final Pharmacy         pharmacy;
        public final boolean          hasDoctorSign;
        public final Item[]           items;

        /**
         * Parcelling Part
         */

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

        private Detailed(Parcel in) {
            super(in);

            // Only 1 reads back as true; any other value reads as false.
            this.hasDoctorSign = 1 == in.readInt();
            this.pharmacy = in.readParcelable(Model.CLASS_LOADER);
            this.patient = in.readParcelable(Model.CLASS_LOADER);

            // -1 restores a null items array. Any other count sizes the array before
            // readTypedArray fills it.
            final int n = in.readInt();
            if (-1 == n) {
                items = null;
            } else {
                items = new Item[n];
                in.readTypedArray(items, Item.CREATOR);
            }
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);

            dst.writeInt(hasDoctorSign ? 1 : 0);
            dst.writeParcelable(pharmacy, 0);
            dst.writeParcelable(patient, 0);
            if (null == items) {
                dst.writeInt(-1);
            } else {
                dst.writeInt(items.length);
                dst.writeTypedArray(items, 0);
            }
        }
    }

    //=================================================================================================
    public static class Item extends DatedModel {
        /**
         * When built through a public constructor, only the drug id, the drug name and the
         * creation date are set. The remaining fields start at 0, false or null until their
         * setters are called.
         */
        private int     qty;
        private boolean refill;
        private int     numberOfRefills;
        private int     dosageValue;
        private String  dosageWhen;
        private String  dosageEvery;
        private int     durationValue;
        private String  durationRange;
        private boolean admWithFood;
        private boolean crushWithFood;
        private boolean insulinPreCheck;
        private int     drugProductId;
        private String  drugName;
        private String  notes;
        private int     diagnoseId;

        /**
         * Stamps the current time as the creation date and copies the product's id and name. drug
         * must be non-null.
         */
        public Item(Drug.Product drug) {
            super(new Date());
            this.drugProductId = drug.id;
            this.drugName = drug.productName;
        }

        /**
         * Copies only the creation date, drug id and drug name from old. Quantity, refills,
         * dosage, duration, flags, notes and diagnose id start fresh, so the result is a new line
         * for the same drug.
         */
        public Item(Item old) {
            super(old.createdAt);
            this.drugProductId = old.drugProductId;
            this.drugName = old.drugName;
        }

        /**
         * Parcelling Part
         */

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

        private Item(Parcel in) {
            super(in);

            // Fifteen values are read in the exact order writeToParcel writes them, with the four
            // booleans carried as 1/0 ints.
            this.qty = in.readInt();
            this.refill = 1 == in.readInt();
            this.numberOfRefills = in.readInt();
            this.dosageValue = in.readInt();
            this.dosageWhen = in.readString();
            this.dosageEvery = in.readString();
            this.durationValue = in.readInt();
            this.durationRange = in.readString();
            this.admWithFood = 1 == in.readInt();
            this.crushWithFood = 1 == in.readInt();
            this.insulinPreCheck = 1 == in.readInt();
            this.drugProductId = in.readInt();
            this.drugName = in.readString();
            this.notes = in.readString();
            this.diagnoseId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);

            dst.writeInt(qty);
            dst.writeInt(refill ? 1 : 0);
            dst.writeInt(numberOfRefills);
            dst.writeInt(dosageValue);
            dst.writeString(dosageWhen);
            dst.writeString(dosageEvery);
            dst.writeInt(durationValue);
            dst.writeString(durationRange);
            dst.writeInt(admWithFood ? 1 : 0);
            dst.writeInt(crushWithFood ? 1 : 0);
            dst.writeInt(insulinPreCheck ? 1 : 0);
            dst.writeInt(drugProductId);
            dst.writeString(drugName);
            dst.writeString(notes);
            dst.writeInt(diagnoseId);
        }

        public int getQty() {
            return qty;
        }

        /**
         * Setters store values as given, with no range check. For example, setQty(-1) is kept and
         * parcelled as -1.
         */
        public void setQty(int qty) {
            this.qty = qty;
        }

        public boolean isRefill() {
            return refill;
        }

        public void setRefill(boolean refill) {
            this.refill = refill;
        }

        public int getNumberOfRefills() {
            return numberOfRefills;
        }

        public void setNumberOfRefills(int numberOfRefills) {
            this.numberOfRefills = numberOfRefills;
        }

        public int getDosageValue() {
            return dosageValue;
        }

        public void setDosageValue(int dosageValue) {
            this.dosageValue = dosageValue;
        }

        public String getDosageWhen() {
            return dosageWhen;
        }

        public void setDosageWhen(String dosageWhen) {
            this.dosageWhen = dosageWhen;
        }

        public String getDosageEvery() {
            return dosageEvery;
        }

        public void setDosageEvery(String dosageEvery) {
            this.dosageEvery = dosageEvery;
        }

        public int getDurationValue() {
            return durationValue;
        }

        public void setDurationValue(int durationValue) {
            this.durationValue = durationValue;
        }

        public String getDurationRange() {
            return durationRange;
        }

        public void setDurationRange(String durationRange) {
            this.durationRange = durationRange;
        }

        public boolean isAdmWithFood() {
            return admWithFood;
        }

        public void setAdmWithFood(boolean admWithFood) {
            this.admWithFood = admWithFood;
        }

        public boolean isCrushWithFood() {
            return crushWithFood;
        }

        public void setCrushWithFood(boolean crushWithFood) {
            this.crushWithFood = crushWithFood;
        }

        public boolean isInsulinPreCheck() {
            return insulinPreCheck;
        }

        public void setInsulinPreCheck(boolean insulinPreCheck) {
            this.insulinPreCheck = insulinPreCheck;
        }

        /**
         * drugProductId and drugName have getters but no setters, so they keep the values set at
         * construction or read from the parcel.
         */
        public int getDrugProductId() {
            return drugProductId;
        }

        public String getDrugName() {
            return drugName;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public int getDiagnoseId() {
            return diagnoseId;
        }

        public void setDiagnoseId(int diagnoseId) {
            this.diagnoseId = diagnoseId;
        }

        @Override
        public String getDisplayedName() {
            return this.drugName;
        }
    }

    //=================================================================================================

    /**
     * Parcelling Part
     */

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Protected so Detailed can chain to it. It reads the three ids as ints, then status, statusAt
     * and preferredVia as serializables, mirroring writeToParcel.
     */
    protected Order(Parcel in) {
        super(in);

        this.patientId = in.readInt();
        this.pharmacyId = in.readInt();
        this.doctorId = in.readInt();
        this.status = (OrderStatus) in.readSerializable();
        this.statusAt = (Date) in.readSerializable();
        this.preferredVia = (PreferredVia) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);

        dst.writeInt(patientId);
        dst.writeInt(pharmacyId);
        dst.writeInt(doctorId);
        dst.writeSerializable(status);
        dst.writeSerializable(statusAt);
        dst.writeSerializable(preferredVia);
    }

    @Override
    public String getDisplayedName() {
        // For example, id 42 gives "Rx Order #42", and a null id gives "Rx Order #null".
        return "Rx Order #" + this.id;
    }

    @Override
    public String getFormattedDate() {
        // Formats statusAt, not the createdAt value kept by DatedModel.
        return Utils.dateAndTime(statusAt);
    }

    @Override
    public int compareTo(DatedModel model) {
        // Compares the argument's date to this one, which reverses the natural order. For example,
        // if this is Jan 10 and the other is Jan 5, Jan 5 compared to Jan 10 is negative, so this
        // sorts first. An argument that is not an Order throws ClassCastException, and a null
        // statusAt throws NullPointerException.
        return ((Order)model).statusAt.compareTo(statusAt); //order: lately date go first
    }
}
