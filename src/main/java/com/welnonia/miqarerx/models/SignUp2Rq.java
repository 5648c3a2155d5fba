/*
 * Write-only holder for address, password, pharmacy and pharmacyId, with setters but no getters.
 * pharmacyId is a boxed Integer, so it can be left null.
 */
package com.welnonia.miqarerx.models;

public class SignUp2Rq {
    private Address address;
    private String password;
    private Pharmacy pharmacy;
    private Integer pharmacyId;

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPharmacyId(Integer pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }
}
