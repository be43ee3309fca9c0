/*
 * Lazy singleton that keeps login profile fields and a token in memory, so one screen can write
 * them and a later one read them. The values outlive the screens and change only through the
 * setters or resetHandler.
 */
package com.gallevan.control;

/**
 * Holds the data of the Facebook or Account Kit login until the sign-up form or the login call
 * reads it. Every value starts as "" and never becomes null through resetHandler.
 */
public class FacebookHandler {

    /**
     * Created lazily by getInstance and kept for the life of the process; nothing sets it back to
     * null.
     */
    private static FacebookHandler control = null;

    private String userName;
    private String userLastName;
    private String userEmail;
    private String userPhone;
    private String userFacebookId;
    private String accessToken;

    /**
     * Private, so getInstance is the only way to get the instance; every field starts as an empty
     * string.
     */
    private FacebookHandler() {
        resetHandler();
    }

    public static FacebookHandler getInstance() {

        if ( control == null ){
            control = new FacebookHandler();
        }
        return control;

    }

    /**
     * Values stay until this runs, so a later login that sets fewer fields keeps the earlier ones;
     * it clears all six at once.
     */
    public void resetHandler() {
        userName = "";
        userLastName = "";
        userEmail = "";
        userPhone = "";
        userFacebookId = "";
        accessToken = "";
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The setters store any value as given, null included; only resetHandler guarantees empty
     * strings.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserFacebookId() {
        return userFacebookId;
    }

    public void setUserFacebookId(String userFacebookId) {
        this.userFacebookId = userFacebookId;
    }

    /**
     * The Facebook token or the Account Kit token, whichever login ran last.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
