/*
 * Outer wrapper whose single request field holds the response request.
 */
package com.torritix.android.fota.models;

public class ZendeskResponse {

    public ZendeskResponseRequest request;
}
