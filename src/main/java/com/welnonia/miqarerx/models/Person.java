/*
 * Pairs a Profile with a role string. Each subclass fixes that string ("doctor", "delivery",
 * "pharmacist" or "pharmacy_admin"), so callers choose the role by choosing the type. Doctor also
 * carries an npi value, and Status lists account states as plain enum constants.
 */
package com.welnonia.miqarerx.models;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class Person {
    public final Profile profile;
    // A free string set once by the constructor; each subclass passes its own fixed lowercase
    // value.
    public final String role;


    public Person(Profile profile, String role) {
        this.profile = profile;
        this.role = role;
    }


    /************************************************/
    /******************** Roles *********************/
    /************************************************/


    public static class Doctor extends Person {
        public final String npi;


        public Doctor(String npi, Profile profile) {
            super(profile, "doctor");
            this.npi = npi;
        }
    }


    public static class Delivery extends Person {
        public Delivery(Profile profile) {
            super(profile, "delivery");
        }
    }


    public static class Pharmacist extends Person {
        public Pharmacist(Profile profile) {
            super(profile, "pharmacist");
        }
    }


    public static class PharmacyAdmin extends Person {
        public PharmacyAdmin(Profile profile) {
            super(profile, "pharmacy_admin");
        }
    }


    /************************************************/
    /********************* Status *******************/
    /************************************************/


    public enum Status {
        email_waiting,
        phone_ready,
        phone_error,
        phone_waiting,
        phone_calling,
        signup_waiting,
        approved,
        approval_waiting,
        banned,
        approval_declined
    }
}
