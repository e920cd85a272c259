/*
 * Gson holder for one transmitter entry of the update check reply, mapped key by key through
 * @SerializedName.
 */
package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A transmitter listed in the update check reply, with the firmware version it runs.
 */
public class TransmitterPayload {


    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * This is null when the reply lacks the key, and unboxing it to int for a version comparison
     * would then throw NullPointerException.
     */
    @SerializedName("version")
    @Expose
    private Integer version;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "{ id: " + this.id + ", version: " + this.version + " }";
    }

}
