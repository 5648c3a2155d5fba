/*
 * Holds a person's full profile (names, email, phone, gender, birth date and address) with
 * accessors. It also defines Simple, a lighter Model carrying only first and last name. Simple
 * caches its display name and a sort key, and orders by lowercased last name followed by first
 * name. Both classes are Parcelable, and each parcel constructor reads exactly the fields its
 * writeToParcel writes, in the same order.
 */
package com.welnonia.miqarerx.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class Profile implements Parcelable {
    public enum Gender {
        M, F, U
    }


    protected String firstName;
    protected String lastName;
    protected String email;
    protected Gender gender;
    // The public constructor does not set it, so it stays 0 until assigned directly or restored
    // from a parcel.
    public long dob;

    private String phoneNumber;
    private Address.Detailed address;


    // Takes everything except dob. The address object is stored as given.
    public Profile(
            String firstName,
            String lastName,
            String email,
            String phoneNumber,
            Gender gender,
            Address.Detailed address) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.gender = gender;
        this.address = address;
    }


    /************************************************/
    /******************** Accessors *****************/
    /************************************************/


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        lastName = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String value) {
        phoneNumber = value;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender value) {
        gender = value;
    }

    public Address.Detailed getAddress() {
        return address;
    }

    public void setAddress(Address.Detailed value) {
        address = value;
    }


    /************************************************/
    /******************** Simple ********************/
    /************************************************/


    public static class Simple<T extends Simple> extends Model implements Comparable<T> {
        public final String firstName;
        public final String lastName;

        /**
         * Both caches are computed on first use and never reset, which keeps them consistent
         * because the name fields are final. Neither is written to the parcel, so they are rebuilt
         * lazily after unparcelling.
         */
        private transient String cachedDisplayedName;
        private transient String cachedComparableName;


        /**
         * Base Model fields come first, then first and last name, matching writeToParcel.
         */
        protected Simple(Parcel input) {
            super(input);
            firstName = input.readString();
            lastName = input.readString();
        }


        /************************************************/
        /********************* Parcelable ***************/
        /************************************************/


        @Override
        public void writeToParcel(Parcel output, int flags) {
            super.writeToParcel(output, flags);
            output.writeString(firstName);
            output.writeString(lastName);
        }


        /**
         * Always builds a plain Simple, so subclass types are not restored through this creator.
         */
        public static final Creator<Simple> CREATOR = new Creator<Simple>() {
            @Override
            public Simple createFromParcel(Parcel input) {
                return new Simple(input);
            }

            @Override
            public Simple[] newArray(int size) {
                return new Simple[size];
            }
        };


        /************************************************/
        /******************** Accessors *****************/
        /************************************************/


        @Override
        public String getDisplayedName() {
            if (cachedDisplayedName == null) {
                // String concatenation turns a null name into the text "null", giving for example
                // "Anna null".
                cachedDisplayedName = firstName + " " + lastName;
            }

            return cachedDisplayedName;
        }


        @Override
        public int compareTo(T another) {
            // Compares the lowercased last-plus-first keys. "Smith, Anna" gives "smithanna" and
            // "Smithe, Al" gives "smitheal", so Smith, Anna sorts first because 'a' comes before
            // 'e'.
            return getCachedComparableName().compareTo(another.getCachedComparableName());
        }


        protected String getCachedComparableName() {
            if (cachedComparableName == null) {
                // No separator goes between the names, so the key depends only on the joined
                // letters.
                cachedComparableName = (lastName + firstName).toLowerCase();
            }

            return cachedComparableName;
        }
    }


    /************************************************/
    /********************* Parcelable ***************/
    /************************************************/


    protected Profile(Parcel input) {
        // The read order must match writeToParcel: first name, last name, email, phone, gender,
        // address, dob. Gender goes through readSerializable, so a null gender is kept.
        firstName = input.readString();
        lastName = input.readString();
        email = input.readString();
        phoneNumber = input.readString();
        gender = (Gender)input.readSerializable();
        address = input.readParcelable(Model.CLASS_LOADER);
        dob = input.readLong();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeString(firstName);
        output.writeString(lastName);
        output.writeString(email);
        output.writeString(phoneNumber);
        // The address is written with writeParcelable and flags 0, so a null address also comes
        // back as null.
        output.writeSerializable(gender);
        output.writeParcelable(address, 0);
        output.writeLong(dob);
    }


    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };


    @Override
    public String toString() {
        // Prints dob as its raw long value.
        return "Profile{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", gender=" + gender +
                ", dob=" + dob +
                ", address=" + address +
                '}';
    }
}
