/*
 * Requester identified by an email address and a name.
 */
package com.torritix.android.fota.models;

public class ZendeskRequestRequester {

    public String email;
    public String name;
}
