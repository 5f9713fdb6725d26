/*
 * RoboSpice request that logs in by sending basicString unchanged as the Authorization header of
 * GET /access, and returns the parsed Login.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.torritix.android.fota.models.Login;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class LoginRequest extends RetrofitSpiceRequest<Login, WebService>
{
	/**
	 * The caller supplies the complete header value; no prefix is added here.
	 */
	public String	basicString	= "";

	public LoginRequest(String basicString)
	{
		super(Login.class, WebService.class);
		this.basicString = basicString;
	}

	@Override
	public Login loadDataFromNetwork() throws Exception
	{
		Log.d("LoginRequest", "loadData..........");
		return getService().login(this.basicString);
	}
}
