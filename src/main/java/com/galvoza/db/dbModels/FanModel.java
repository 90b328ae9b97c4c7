/*
 * Pairs a display label with an id string per fan model; Device.DeviceType uses AUDIE's id as a
 * sub-type.
 */
package com.galvoza.db.dbModels;

public enum FanModel {
    AUDIE("Audie Fan", "5011308496814080"),
    AUDIE_1("Audie Fan", "5651406320041984");

    public final String label;
    public final String id;

    FanModel(String label, String id) {
        this.label = label;
        this.id = id;
    }
}
