/*
 * Custom field that pairs a numeric id with a string value.
 */
package com.torritix.android.fota.models;

public class ZendeskRequestCustomField {

    public int id;
    public String value;
}
