package com.torritix.android.fota.utils;

/**
 * Result of an asynchronous job (login, sign up, profile change, download, firmware update).
 * The progress methods do nothing unless the caller overrides them.
 */
public abstract class Callback {

    public abstract void onSuccess();

    /**
     * @param errorInfo description of the failure; null when the caller has none to give.
     */
    public abstract void onFailure(String errorInfo);

    /**
     * @param progress percentage of the job done.
     */
    public void onUpdate(int progress) {
    }

    /**
     * @param info status text of the job's current step.
     */
    public void onUpdate(String info) {
    }
}
