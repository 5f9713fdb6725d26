/*
 * Stores a hardware revision, its en240 flag and a list of FirmwareEntity assets in Realm.
 * fromModel builds the whole tree in one Realm, creating each asset through
 * FirmwareEntity.fromModel. toModel walks the tree back into plain models, and delete removes the
 * assets this revision owns.
 */
package com.torritix.android.fota.entities;

import com.torritix.android.fota.models.FirmwareRevision;
import com.torritix.android.fota.models.TrainerFirmware;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class FirmwareRevisionEntity extends RealmObject {
    private String hardwareRevision;
    private boolean en240;
    /**
     * Child rows owned by this revision, which delete removes from the Realm.
     */
    private RealmList<FirmwareEntity> assets;

    //region access and mutator
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public boolean isEn240() {
        return en240;
    }

    public void setEn240(boolean en240) {
        this.en240 = en240;
    }

    public RealmList<FirmwareEntity> getAssets() {
        return assets;
    }

    public void setAssets(RealmList<FirmwareEntity> assets) {
        this.assets = assets;
    }
    //endregion

    //region constructors
    public FirmwareRevisionEntity() {
    }
    //endregion

    //region conversion
    public static FirmwareRevisionEntity fromModel(FirmwareRevision model, Realm realm){
        // Needs an open write transaction, and so does each nested createObject call below.
        FirmwareRevisionEntity entity = realm.createObject(FirmwareRevisionEntity.class);
        entity.setHardwareRevision(model.getHardwareRevision());
        entity.setEn240(model.isEn240());
        List<TrainerFirmware> modelAssets = model.getAssets();
        // A null asset list leaves assets unset rather than empty.
        if (modelAssets != null) {
            RealmList<FirmwareEntity> entityAssets = new RealmList<>();
            for (TrainerFirmware modelAsset : modelAssets) {
                // Each asset becomes its own new managed row, so a model with three assets adds
                // three FirmwareEntity rows.
                entityAssets.add(FirmwareEntity.fromModel(modelAsset, realm));
            }
            entity.setAssets(entityAssets);
        }
        return  entity;
    }

    public FirmwareRevision toModel(){
        FirmwareRevision model = new FirmwareRevision();
        model.setHardwareRevision(this.getHardwareRevision());
        model.setEn240(this.isEn240());
        // toModel skips setAssets only when getAssets returns null, so the model's assets then
        // stay unset.
        if (this.getAssets() != null) {
            List<TrainerFirmware> modelAssets = new ArrayList<>();
            for (FirmwareEntity assetEntity : this.getAssets()) {
                modelAssets.add(assetEntity.toModel());
            }
            model.setAssets(modelAssets);
        }
        return  model;
    }

    public void delete(){
        if (this.getAssets() != null) {
            // Removes only the asset rows, not this revision row itself, and needs a write
            // transaction.
            this.getAssets().deleteAllFromRealm();
        }
    }
    //endregion
}
