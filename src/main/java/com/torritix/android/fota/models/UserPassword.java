/*
 * Plain holder of the old password and the new password.
 */
package com.torritix.android.fota.models;

public class UserPassword {

    public String oldPassword;
    public String password;
}
