/*
 * RoboSpice request that posts a firmware event for the trainer with the given id. The token is
 * sent as a Token authorization header, and the raw Retrofit response is returned.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.torritix.android.fota.models.FirmwareEvent;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class FirmwareEventRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private String	id;
	private String token;
	private FirmwareEvent  event;

	public FirmwareEventRequest(String token, String id, FirmwareEvent event)
	{
		super(Response.class, WebService.class);
		this.token = token;
        this.id = id;
        this.event = event;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{

		String head = "Token " + this.token;
		// Reads event.hardwareRevision, so a null event throws here before any network call.
		Log.d("FirmwareEventRequest", "---> Sending event with HW revision "+event.hardwareRevision);
		return getService().sendUpdateEvent(head, this.id, this.event);

	}
}
