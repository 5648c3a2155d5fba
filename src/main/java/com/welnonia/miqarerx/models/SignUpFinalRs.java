/*
 * Immutable holder of one approvalNeeded flag fixed at construction.
 */
package com.welnonia.miqarerx.models;

public class SignUpFinalRs {
    public final boolean approvalNeeded;

    public SignUpFinalRs(boolean approvalNeeded) {
        this.approvalNeeded = approvalNeeded;
    }
}
