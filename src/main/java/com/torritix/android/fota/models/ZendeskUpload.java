/*
 * Upload result that carries only a token string.
 */
package com.torritix.android.fota.models;

public class ZendeskUpload {

    public String token;
}
