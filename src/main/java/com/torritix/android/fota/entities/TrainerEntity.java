/*
 * Stores a trainer with its descriptive fields and a list of firmware revisions, forming a
 * three-level tree: trainer, then FirmwareRevisionEntity, then FirmwareEntity. fromModel creates
 * the whole tree in the given Realm by calling each child's fromModel. toModel rebuilds the plain
 * Trainer tree the same way. delete clears everything below the trainer, deepest level first.
 * fromModel and delete need an open write transaction, while toModel only reads.
 */
package com.torritix.android.fota.entities;

import com.torritix.android.fota.models.FirmwareRevision;
import com.torritix.android.fota.models.Trainer;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class TrainerEntity extends RealmObject {
    private String id;
    private String eliteTrainerCode;
    private String type;
    private boolean available;
    private String name;
    private String description;
    private String imageUrl;
    /**
     * Child revisions owned by this trainer, which delete removes together with their assets.
     */
    private RealmList<FirmwareRevisionEntity> firmwares;

    //region access and mutator
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEliteTrainerCode() {
        return eliteTrainerCode;
    }

    public void setEliteTrainerCode(String eliteTrainerCode) {
        this.eliteTrainerCode = eliteTrainerCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public RealmList<FirmwareRevisionEntity> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(RealmList<FirmwareRevisionEntity> values) {
        this.firmwares = values;
    }
    //endregion

    //region constructors
    public TrainerEntity() {
    }
    //endregion

    //region conversion
    public static TrainerEntity fromModel(Trainer model, Realm realm) {
        // model must not be null, and its scalar fields are copied as they are, so null strings
        // stay null.
        TrainerEntity entity = realm.createObject(TrainerEntity.class);

        entity.setId(model.getId());
        entity.setEliteTrainerCode(model.getEliteTrainerCode());
        entity.setType(model.getType());
        entity.setAvailable(model.isAvailable());
        entity.setName(model.getName());
        entity.setDescription(model.getDescription());
        entity.setImageUrl(model.getImageUrl());
        List<FirmwareRevision> modelFirmwares = model.getFirmwares();
        // With a null list, firmwares is left unset, and toModel skips setFirmwares only when
        // getFirmwares returns null.
        if (modelFirmwares != null) {
            RealmList<FirmwareRevisionEntity> entityFirmwares = new RealmList<>();
            for (FirmwareRevision modelFirm : modelFirmwares) {
                // Each revision is converted together with its assets, so a trainer with two
                // revisions of three assets each adds 1 + 2 + 6 = 9 rows.
                entityFirmwares.add(FirmwareRevisionEntity.fromModel(modelFirm, realm));
            }
            entity.setFirmwares(entityFirmwares);
        }
        return entity;
    }

    public Trainer toModel() {
        Trainer model = new Trainer();
        model.setId(this.getId());
        model.setEliteTrainerCode(this.getEliteTrainerCode());
        model.setType(this.getType());
        model.setAvailable(this.isAvailable());
        model.setName(this.getName());
        model.setDescription(this.getDescription());
        model.setImageUrl(this.getImageUrl());
        if (this.getFirmwares() != null) {
            List<FirmwareRevision> modelFirmwares = new ArrayList<>();
            // Each revision's toModel also rebuilds its asset list, so the returned Trainer holds
            // the complete tree.
            for (FirmwareRevisionEntity modelFirmwareEntity : this.getFirmwares()) {
                modelFirmwares.add(modelFirmwareEntity.toModel());
            }
            model.setFirmwares(modelFirmwares);
        }
        return model;
    }

    public void delete(){
        if (this.getFirmwares() != null) {
            // Assets must go first, because once deleteAllFromRealm below removes the revision
            // rows, their asset lists can no longer be reached.
            for (FirmwareRevisionEntity entity : this.getFirmwares()) {
                entity.delete();
            }
            // The trainer row itself is not deleted here.
            this.getFirmwares().deleteAllFromRealm();
        }
    }
    //endregion


}
