/*
 * Immutable holder of one digits string set at construction.
 */
package com.welnonia.miqarerx.models;

public class SignUpCallPrepareRs {
    public final String digits;

    public SignUpCallPrepareRs(String digits) {
        this.digits = digits;
    }
}
