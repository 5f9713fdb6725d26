/*
 * Carries a support message with a uuid, device model, manufacturer, platform, OS and app
 * versions, and details for two firmware versions, all as strings.
 */
package com.torritix.android.fota.models;

public class SupportEvent {

    public String uuid;
    public String message;
    public String model;
    public String manufacturer;
    public String platform;
    public String osVersion;
    public String applicationVersion;

    public String firmwareStartVersion1;
    public String firmwareFilename1;
    public String firmwareVersion1;
    public String firmwareVersion2;
    public String firmwareStartVersion2;
    public String firmwareFilename2;
}
