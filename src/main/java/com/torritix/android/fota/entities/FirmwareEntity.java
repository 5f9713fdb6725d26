/*
 * Realm-stored record of one firmware asset (url, type and version) that converts to and from the
 * TrainerFirmware model. fromModel creates a managed object in the given Realm, and toModel builds
 * a plain model that is detached from storage.
 */
package com.torritix.android.fota.entities;

import com.torritix.android.fota.models.TrainerFirmware;

import io.realm.Realm;
import io.realm.RealmObject;

public class FirmwareEntity extends RealmObject {
    private String url;
    private String type;
    private String version;

    //region access and mutator
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    //endregion

    //region constructors
    public FirmwareEntity() {
    }
    //endregion

    //region conversion
    public static FirmwareEntity fromModel(TrainerFirmware model, Realm realm){
        // createObject adds a new managed row, so this must run inside an open write transaction
        // on realm, and model must not be null.
        FirmwareEntity entity = realm.createObject(FirmwareEntity.class);

        entity.setType(model.getType());
        entity.setUrl(model.getUrl());
        entity.setVersion(model.getVersion());
        
        return entity;
    }

    public TrainerFirmware toModel(){
        // Copies field by field into a fresh model, so later edits to the returned model do not
        // change this stored row.
        TrainerFirmware model = new TrainerFirmware();
        model.setUrl(this.getUrl());
        model.setVersion(this.getVersion());
        model.setType(this.getType());
        return model;
    }
    //endregion
}
