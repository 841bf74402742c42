package rims.swocwl.models;

import com.google.gson.annotations.Expose;

/**
 * A gauge server the app can talk to; the address is its base URL, user and password its Basic
 * auth. serverID is a numeric string.
 */
public class BSServer {
    @Expose
    public String serverID;
    @Expose
    public String nameEn;
    @Expose
    public String username;
    @Expose
    public String password;
    @Expose
    public String address;
}
