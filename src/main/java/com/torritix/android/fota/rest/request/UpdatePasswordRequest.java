/*
 * RoboSpice request that sends a UserPassword body with PUT to /users/me/password, authorized as
 * Token followed by the token. It returns the raw Retrofit response.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.UserPassword;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class UpdatePasswordRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private String			token;
	private UserPassword	password;

	public UpdatePasswordRequest(String token, UserPassword password)
	{
		super(Response.class, WebService.class);
		this.token = token;
		this.password = password;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{
		String head = "Token " + this.token;

		return getService().updatePassword(head, this.password);
	}
}
