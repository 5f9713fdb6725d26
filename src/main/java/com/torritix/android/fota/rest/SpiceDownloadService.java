/*
 * RoboSpice service for the WebService interface, with its base URL set to the firmware folder of
 * the repository so that relative paths such as the firmware file name resolve there. Replies are
 * decoded as JSON with a default Gson.
 */
package com.torritix.android.fota.rest;

import android.util.Log;

import com.torritix.android.fota.rest.request.WebService;
import com.google.gson.Gson;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class SpiceDownloadService extends RetrofitGsonSpiceService {

	public final static String BASE_URL = "https://storage.example/repository/fota/firmwares/";

	@Override
	public void onCreate() {
		super.onCreate();
		addRetrofitInterface(WebService.class);
	}

	@Override
	protected String getServerUrl() {
		Log.d("", "getServerUrl()...................");
		return BASE_URL ;
	}

	@Override
	protected Converter createConverter() {
		Gson gson = new Gson();
		return new GsonConverter(gson);
	}

}
