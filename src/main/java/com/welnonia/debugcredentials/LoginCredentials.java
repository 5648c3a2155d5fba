/*
 * Fixed pairs of sign-in email and password, one constant per role or numbered patient, each set
 * once by the constructor and read through two public final fields.
 */
package com.welnonia.debugcredentials;

public enum LoginCredentials {
    DOCTOR("doctor@mail.example","PASSWORD_PLACEHOLDER_A"),
    PHARMACIST("pharmacist@mail.example","PASSWORD_PLACEHOLDER_A"),
    DELIVERY("delivery@mail.example","PASSWORD_PLACEHOLDER_A"),
    PATIENT_1("patient1@mail.example","PASSWORD_PLACEHOLDER_B"),
    PATIENT_2("patient2@mail.example","PASSWORD_PLACEHOLDER_B");

    public final String login;
    public final String password;

    LoginCredentials(String login, String password){
        this.login=login;
        this.password=password;
    }
}
