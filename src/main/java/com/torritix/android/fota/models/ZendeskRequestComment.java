/*
 * Comment with a body text and a list of upload strings.
 */
package com.torritix.android.fota.models;

import java.util.List;

public class ZendeskRequestComment {

    public String body;
    public List<String> uploads;
}
