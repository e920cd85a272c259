/*
 * Holds the decoded updates reply: the app version and the rts firmware, each with a numeric
 * version, a description and a download URL, plus a bootloader_compat number and a list of
 * transmitter entries. Fields and accessors keep the JSON's snake_case names. Gson fills the
 * fields, and any absent key leaves its field null.
 */
package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdatesPayload {


    /**
     * Versions decode as Float, so the JSON values 1.10 and 1.1 give the same number.
     */
    @SerializedName("app_version")
    @Expose
    private Float app_version;
    @SerializedName("app_version_desc")
    @Expose
    private String app_version_desc;
    /**
     * The URL is stored as received; nothing here checks or resolves it.
     */
    @SerializedName("app_version_url")
    @Expose
    private String app_version_url;
    @SerializedName("rts_firmware")
    @Expose
    private Float rts_firmware;
    @SerializedName("rts_firmware_desc")
    @Expose
    private String rts_firmware_desc;
    @SerializedName("rts_firmware_url")
    @Expose
    private String rts_firmware_url;
    /**
     * This is a single number stored on its own; nothing here compares it with rts_firmware.
     */
    @SerializedName("bootloader_compat")
    @Expose
    private Float bootloader_compat;
    /**
     * The explicit null matches the default. The list stays null when the key is absent, and Gson
     * builds each element as a TransmitterPayload.
     */
    @SerializedName("transmitters")
    @Expose
    private List<TransmitterPayload> transmitters = null;

    public Float getApp_version() {
        return app_version;
    }

    public void setApp_version(Float app_version) {
        this.app_version = app_version;
    }

    public String getApp_version_desc() {
        return app_version_desc;
    }

    public void setApp_version_desc(String app_version_desc) {
        this.app_version_desc = app_version_desc;
    }

    public String getApp_version_url() {
        return app_version_url;
    }

    public void setApp_version_url(String app_version_url) {
        this.app_version_url = app_version_url;
    }

    public Float getRts_firmware() {
        return rts_firmware;
    }

    public void setRts_firmware(Float rts_firmware) {
        this.rts_firmware = rts_firmware;
    }

    public String getRts_firmware_desc() {
        return rts_firmware_desc;
    }

    public void setRts_firmware_desc(String rts_firmware_desc) {
        this.rts_firmware_desc = rts_firmware_desc;
    }

    public String getRts_firmware_url() {
        return rts_firmware_url;
    }

    public void setRts_firmware_url(String rts_firmware_url) {
        this.rts_firmware_url = rts_firmware_url;
    }

    public Float getBootloader_compat() {
        return bootloader_compat;
    }

    public void setBootloader_compat(Float bootloader_compat) {
        this.bootloader_compat = bootloader_compat;
    }

    public List<TransmitterPayload> getTransmitters() {
        return transmitters;
    }

    public void setTransmitters(List<TransmitterPayload> transmitters) {
        this.transmitters = transmitters;
    }

    /**
     * The transmitters list prints through the list's own toString, which calls each element's
     * toString.
     */
    @Override
    public String toString() {
        return "{ app_version: " + this.app_version + ", app_version_desc: " + this.app_version_desc + ", app_version_url: " + this.app_version_url + ", rts_firmware: " + this.rts_firmware + ", rts_firmware_desc: " + this.rts_firmware_desc + ", rts_firmware_url: " + this.rts_firmware_url + ", bootloader_compat: " + this.bootloader_compat + ", transmitters: " + this.transmitters + "}";
    }

}
