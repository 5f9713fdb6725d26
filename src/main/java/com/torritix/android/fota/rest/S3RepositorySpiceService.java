/*
 * RoboSpice service that serves the S3RepositoryWebService interface from a fixed repository URL
 * and decodes JSON with a default Gson. It does not cache: every getRetrofitService call builds a
 * new RestAdapter and a new proxy, so each request gets fresh instances.
 */
package com.torritix.android.fota.rest;

import com.torritix.android.fota.rest.request.S3RepositoryWebService;
import com.google.gson.Gson;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class S3RepositorySpiceService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(S3RepositoryWebService.class);
    }

    @Override
    protected String getServerUrl() {
        return "https://storage.example/repository";
    }


    @Override
    protected Converter createConverter() {
        Gson gson = new Gson();
        return new GsonConverter(gson);
    }

    @Override
    protected <T> T getRetrofitService(Class<T> retrofitServiceClass) {
        return createRestAdapterBuilder().build().create(retrofitServiceClass);
    }



}
