/*
 * Plain holder of a login token and its term date, both strings.
 */
package com.torritix.android.fota.models;

public class Login {

    public String token;
    public String termDate;

}
