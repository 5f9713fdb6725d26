/*
 * Retrofit interface for the repository host, with one GET that decodes trainers.json into a
 * METTrainersList.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.METTrainersList;

import retrofit.http.GET;

public interface S3RepositoryWebService {

    @GET("/assets/trainers/trainers.json")
    METTrainersList getMETTrainers();
}
