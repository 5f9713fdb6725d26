package com.torritix.android.fota.utils;

import android.app.Activity;

import com.torritix.android.fota.activity.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The service that the DFU library runs the radio update in; DfuServiceInitiator starts it.
 */
public class DfuService extends DfuBaseService {

    /**
     * The activity that a tap on the DFU notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
