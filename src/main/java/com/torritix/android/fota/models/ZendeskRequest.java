/*
 * Outer wrapper whose single request field holds the request body.
 */
package com.torritix.android.fota.models;

public class ZendeskRequest {

    public ZendeskRequestBody request;

}
