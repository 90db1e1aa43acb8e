/*
 * Declaration-only stand-in: a Material date-picker internal that the optimizer merged into
 * app/auth/ClickHandler (its last kind) under this name. No job of the app reaches it.
 */
package com.google.android.material.datepicker;

public class l_2 {
    public void Y() {
    }
}
