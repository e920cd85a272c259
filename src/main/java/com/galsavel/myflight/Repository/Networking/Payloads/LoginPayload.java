/*
 * Holds the decoded login reply: a granted flag, a token and a URL, filled by Gson from the JSON
 * keys url, granted and token.
 */
package com.galsavel.myflight.Repository.Networking.Payloads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginPayload {


    @SerializedName("url")
    @Expose
    private String url;
    /**
     * The flag is a boxed Boolean, so it stays null when the reply lacks the key; unboxing it
     * without a null check throws.
     */
    @SerializedName("granted")
    @Expose
    private Boolean granted;
    @SerializedName("token")
    @Expose
    private String token;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getGranted() {
        return granted;
    }

    public void setGranted(Boolean granted) {
        this.granted = granted;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
