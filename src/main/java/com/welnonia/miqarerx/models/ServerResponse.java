/*
 * Holds one string field s, exposed only through getS.
 */
package com.welnonia.miqarerx.models;

public class ServerResponse {
    private String s;

    public String getS() {
        return s;
    }
}
