/*
 * RoboSpice request that registers a new user by posting the User to /users without any token. It
 * returns the User the server sends back.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.torritix.android.fota.models.User;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class SignUpRequest extends RetrofitSpiceRequest<User, WebService>
{
	private User	user;

	public SignUpRequest(User user)
	{
		super(User.class, WebService.class);
		this.user = user;
	}

	@Override
	public User loadDataFromNetwork() throws Exception
	{
		Log.d("SignUpRequest", "loadData..........");
		return getService().insertUser(this.user);
	}
}
