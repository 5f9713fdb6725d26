/*
 * RoboSpice request that writes a UserBasicInfo body with PUT to /users/me, authorized as Token
 * followed by the token. It returns the raw Retrofit response without parsing it.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.UserBasicInfo;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class UpdateUserDataRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private String	token;
	private UserBasicInfo 		info;

	public UpdateUserDataRequest(String token, UserBasicInfo info)
	{
		super(Response.class, WebService.class);
		this.token = token;
		this.info = info;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{
		String head = "Token " + this.token;

		return getService().updateUserData(head, info);
	}
}
