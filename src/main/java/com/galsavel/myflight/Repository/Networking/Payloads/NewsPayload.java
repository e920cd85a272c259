/*
 * Gson fills one item of the news reply into this holder. Each field takes the JSON key named in
 * its @SerializedName, and @Expose matters only where the Gson instance is built to skip fields
 * without it.
 */
package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One news item for the home screen: a title, an image and a page to open.
 */
public class NewsPayload {


    /**
     * Integer, not int, so an item without an id key leaves null here rather than zero.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("urlimagen")
    @Expose
    private String urlimagen;
    @SerializedName("urlinfo")
    @Expose
    private String urlinfo;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getUrlimagen() {
        return urlimagen;
    }

    public void setUrlimagen(String urlimagen) {
        this.urlimagen = urlimagen;
    }

    public String getUrlinfo() {
        return urlinfo;
    }

    public void setUrlinfo(String urlinfo) {
        this.urlinfo = urlinfo;
    }

    /**
     * The three strings are quoted, and a missing one prints as 'null'.
     */
    @Override
    public String toString() {
        return "{ id: " + this.id + ", nombre: '" + this.nombre + "', urlimagen: '" + this.urlimagen + "', urlinfo: '" + this.urlinfo + "' }";
    }

}
