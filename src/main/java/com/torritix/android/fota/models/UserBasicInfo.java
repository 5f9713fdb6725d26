/*
 * Plain holder of a user's first and last name.
 */
package com.torritix.android.fota.models;

public class UserBasicInfo {

    public String firstName;
    public String lastName;

}
