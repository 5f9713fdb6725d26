/*
 * RoboSpice request that posts a support event for the trainer with the given id. The token is
 * used as a Token authorization header.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.SupportEvent;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class SupportEventRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private String	id;
	private String token;
	private SupportEvent event;

	public SupportEventRequest(String token, String id, SupportEvent event)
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

		// The id fills the {id} segment of /trainers/{id}/support, and the raw Retrofit response
		// is returned.
		return getService().sendSupportEvent(head, this.id, this.event);

	}
}
