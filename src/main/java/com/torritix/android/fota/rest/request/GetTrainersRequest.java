/*
 * RoboSpice request that fetches the available trainers for one country in a single page. The
 * token is sent as a Token authorization header.
 */
package com.torritix.android.fota.rest.request;

import android.text.TextUtils;
import android.util.Log;

import com.torritix.android.fota.models.Page;
import com.torritix.android.fota.models.Trainer;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;

public class GetTrainersRequest extends RetrofitSpiceRequest<Page, WebService> {
    private String token;
    /**
     * The constructor always overwrites this default, even with null.
     */
    private String country = Locale.getDefault().getCountry();

    public GetTrainersRequest(String token, String country) {
        super(Page.class, WebService.class);
        this.token = token;
        this.country = country;
    }

    @Override
    public Page<Trainer> loadDataFromNetwork() throws Exception {
        Log.d("GetTrainersRequest", "loadData..........");
        String head = "Token " + this.token;
        // A null or empty country falls back to US. The code is upper-cased with Locale.US, so it
        // becomes IT.
        String country = TextUtils.isEmpty(this.country) ? Locale.US.getCountry() : this.country;
        // Page 0 with Integer.MAX_VALUE elements per page asks for every match at once.
        return getService().getTrainers(head, 0, Integer.MAX_VALUE, true, country.toUpperCase(Locale.US));
    }
}
