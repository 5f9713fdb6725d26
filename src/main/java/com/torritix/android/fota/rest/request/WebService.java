/*
 * Retrofit interface for the backend REST API, used by the request classes and served by
 * SpiceService and SpiceDownloadService. Each service resolves these relative paths against its
 * own base URL. The methods take no callback, so every call is synchronous, and the request
 * classes run them inside RoboSpice. Methods that return Response hand back the raw reply; the
 * others are decoded by the Gson converter.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.FirmwareEvent;
import com.torritix.android.fota.models.Login;
import com.torritix.android.fota.models.Page;
import com.torritix.android.fota.models.ResetPassword;
import com.torritix.android.fota.models.SupportEvent;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.models.User;
import com.torritix.android.fota.models.UserBasicInfo;
import com.torritix.android.fota.models.UserPassword;
import com.squareup.okhttp.RequestBody;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public interface WebService
{

	@POST("/users/recover")
	public Response resetPassword(@Body ResetPassword reset);

	@POST("/users")
	public User insertUser(@Body User user);

	/**
	 * The caller passes the complete Authorization value here, while the other authorized calls
	 * take Token followed by the token.
	 */
	@GET("/access")
	public Login login(@Header("Authorization") String basicString);

	@GET("/users/me")
	public User getCurrentUser(@Header("Authorization") String head);

	@PUT("/users/me")
	public Response updateUserData(@Header("Authorization") String head, @Body UserBasicInfo info);

	@PUT("/users/me/password")
	public Response updatePassword(@Header("Authorization") String head, @Body UserPassword password);

    @Multipart
    @POST("/users/me/image")
    public Response updateImage( @Part("image") RequestBody image,@Header("Authorization") String head );

	/**
	 * page and elementsPerPage are sent as query parameters; GetTrainersRequest passes 0 and
	 * Integer.MAX_VALUE.
	 */
	@GET("/trainers")
	public Page<Trainer> getTrainers(@Header("Authorization") String head, @Query("page") int page, @Query("elementsPerPage") int elementsPerPage, @Query("available") boolean available, @Query("country") String country);

	/**
	 * The id fills the {id} path segment; the event is sent as the JSON body.
	 */
	@POST("/trainers/{id}/firmware/event")
	public Response sendUpdateEvent(@Header("Authorization") String head,  @Path("id") String id, @Body FirmwareEvent event);

	/**
	 * Sends no authorization header, and the file name is fixed in the path.
	 */
	@GET("/e07ergo_30.hex")
	public Response getFileFirmware();

	@POST("/trainers/{id}/support")
	public Response sendSupportEvent(@Header("Authorization") String head,  @Path("id") String id, @Body SupportEvent event);
}
