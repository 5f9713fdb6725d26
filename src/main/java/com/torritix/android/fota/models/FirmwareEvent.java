/*
 * Plain public string holder for one firmware update record: hardware revision, two version pairs,
 * three filenames, a result and a uuid.
 */
package com.torritix.android.fota.models;

public class FirmwareEvent {

    public String hardwareRevision;
    public String firmwareVersion1;
    public String firmwareVersion2;
    public String firmwareStartVersion1;
    public String firmwareStartVersion2;
    public String firmwareFilename1;
    public String firmwareFilename2;
    public String firmwareFilename3;
    public String result;
    public String uuid;
}
