package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** Link between a DeviceGroupModel and one of its things. */
@Entity(primaryKeys = {"groupId", "udid"})
public class ThingUdid {
    @NonNull
    public String groupId;
    @NonNull
    public String udid;

    public ThingUdid(@NonNull String groupId, @NonNull String udid) {
        this.groupId = groupId;
        this.udid = udid;
    }
}
