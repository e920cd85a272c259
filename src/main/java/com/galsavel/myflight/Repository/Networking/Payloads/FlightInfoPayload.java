package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One transmitter in the GSM info reply: its id, the command waiting for it, and its latest
 * positions, newest first.
 */
public class FlightInfoPayload {


    /**
     * Boxed, so a reply without an id reads as null, not 0.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Null when the reply has no command for this transmitter.
     */
    @SerializedName("cmd")
    @Expose
    private String cmd;
    /**
     * Starts empty, so a reply without the key reads as a transmitter with no positions.
     */
    @SerializedName("positions")
    @Expose
    private List<Position> positions = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public List<Position> getPositions() {
        return positions;
    }

    /**
     * A null passed here replaces the empty default, and callers then get null back.
     */
    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    @Override
    public String toString() {
        // Positions print through the list's own toString.
        return "{ id: " + this.id + ", cmd: '" + this.cmd + "', positions: " + this.positions + " }";
    }

}
