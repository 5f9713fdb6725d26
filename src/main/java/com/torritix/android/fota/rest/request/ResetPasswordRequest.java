/*
 * RoboSpice request that posts a ResetPassword body to /users/recover with no authorization
 * header. It returns the raw Retrofit response.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.ResetPassword;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

public class ResetPasswordRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private ResetPassword reset;

	public ResetPasswordRequest(ResetPassword reset)
	{
		super(Response.class, WebService.class);
		this.reset = reset;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{
		return getService().resetPassword(this.reset);
	}
}
