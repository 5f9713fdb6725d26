/*
 * Response request that carries only a numeric id.
 */
package com.torritix.android.fota.models;

public class ZendeskResponseRequest {

    public int id;
}
