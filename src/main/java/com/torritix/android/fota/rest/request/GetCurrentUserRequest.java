/*
 * RoboSpice request that fetches the user the token belongs to from GET /users/me. The token is
 * passed in the Authorization header as Token followed by the token.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.torritix.android.fota.models.User;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetCurrentUserRequest extends RetrofitSpiceRequest<User, WebService>
{
	private String	token;

	public GetCurrentUserRequest(String token)
	{
		super(User.class, WebService.class);
		this.token = token;
	}

	@Override
	public User loadDataFromNetwork() throws Exception
	{
		Log.d("GetCurrentUserRequest", "loadData..........");
		String head = "Token " + this.token;

		return getService().getCurrentUser(head);
	}
}
