/*
 * RoboSpice request that loads the trainer list JSON through the repository interface and sorts it
 * by name before returning it.
 */
package com.torritix.android.fota.rest.request;

import com.torritix.android.fota.models.METTrainersList;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Collections;

public class GetMETTrainersRequest extends RetrofitSpiceRequest<METTrainersList, S3RepositoryWebService> {

    public GetMETTrainersRequest() {
        super(METTrainersList.class, S3RepositoryWebService.class);
    }

    @Override
    public METTrainersList loadDataFromNetwork() throws Exception {
        METTrainersList trainersList = getService().getMETTrainers();
        // Sorts the list in place with String.compareTo, so the order is case-sensitive; a null
        // list or a null name throws.
        Collections.sort(trainersList.trainers, (t1, t2) -> t1.name.compareTo(t2.name));
        return trainersList;
    }
}
