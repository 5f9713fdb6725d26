/*
 * Request body with requester, subject and comment; Gson reads and writes customFields under the
 * key custom_fields.
 */
package com.torritix.android.fota.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ZendeskRequestBody {

    public ZendeskRequestRequester requester;
    public String subject;
    public ZendeskRequestComment comment;

    @SerializedName("custom_fields")
    public List<ZendeskRequestCustomField> customFields;
}
