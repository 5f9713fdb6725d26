/*
 * RoboSpice request that uploads a Bitmap as the user's image through the multipart updateImage
 * call, with the token as a Token authorization header.
 */
package com.torritix.android.fota.rest.request;

import android.graphics.Bitmap;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;

import retrofit.client.Response;

public class UpdateImageRequest extends RetrofitSpiceRequest<Response, WebService>
{
	private String			token;
	private Bitmap	    image;

	public UpdateImageRequest(String token, Bitmap image)
	{
		super(Response.class, WebService.class);
		this.token = token;
		this.image = image;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception
	{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses at JPEG quality 100 into memory, so the whole encoded image is held as a byte
        // array before sending.
        image.compress(Bitmap.CompressFormat.JPEG, 100 , bos);
        byte[] imageData = bos.toByteArray();
        // Wraps the bytes as an image/jpeg body that fills the image part.
        RequestBody imageUser = RequestBody.create(MediaType.parse("image/jpeg"), imageData);
        String head = "Token " + this.token;

		return getService().updateImage(imageUser, head);
	}
}
