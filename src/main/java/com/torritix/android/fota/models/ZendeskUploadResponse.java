/*
 * Outer wrapper whose single upload field holds the upload result.
 */
package com.torritix.android.fota.models;

public class ZendeskUploadResponse {

    public ZendeskUpload upload;

}
