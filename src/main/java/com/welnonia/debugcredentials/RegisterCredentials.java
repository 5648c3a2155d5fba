/*
 * Holds a single constant that bundles every field a sign-up form takes: login, password, phone
 * number, first and last name and npi, all fixed in the constructor.
 */
package com.welnonia.debugcredentials;

public enum RegisterCredentials {
    NEW_USER("newuser@mail.example","PASSWORD_PLACEHOLDER_A","+10000000000","Alex","Sample","123456789");
    public final String login,password,phoneNumber,firstName,lastName,npi;
    RegisterCredentials(String login, String password, String phoneNumber, String firstName, String lastName, String npi){
        this.login=login;
        this.password=password;
        this.phoneNumber=phoneNumber;
        this.firstName=firstName;
        this.lastName=lastName;
        this.npi=npi;
    }
}
