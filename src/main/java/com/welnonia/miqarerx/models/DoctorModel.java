package com.welnonia.miqarerx.models;

/**
 * A doctor as listed by GET /doctor: id, npi and a contact profile. Read by Gson, and serializable
 * for a fragment's arguments.
 */
public class DoctorModel implements java.io.Serializable {
    public String id;
    public String npi;
    public Profile profile;

    /**
     * Contact part of the doctor; not models.Profile, whose names are not public and which has no
     * fax.
     */
    public static class Profile implements java.io.Serializable {
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public String fax;
    }
}
