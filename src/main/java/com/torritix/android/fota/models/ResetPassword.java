/*
 * Plain holder of the email address for a password reset.
 */
package com.torritix.android.fota.models;

public class ResetPassword {

    public String email;

}
