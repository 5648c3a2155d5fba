/*
 * Gives each implementing model a text label for display.
 */
package com.welnonia.miqarerx.models;

public interface IDisplayable {
    String getDisplayedName();
}
