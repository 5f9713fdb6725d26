/*
 * RoboSpice request that downloads the firmware file through getFileFirmware with no
 * authorization. It returns the raw Retrofit response, so the caller reads the body itself.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class GetFirmwareRequest extends RetrofitSpiceRequest<Response, WebService>
{

	public GetFirmwareRequest()
	{
		super(Response.class, WebService.class);
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{
        Log.d("GetFirwmareRequest", "Downloadind file.....");
		return getService().getFileFirmware();
	}
}
