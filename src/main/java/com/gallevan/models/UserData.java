/*
 * Extends the credential holder with profile, registration, device and confirmation data for the
 * current user, plus references to a ParseUser and an ImageView. Its own getInstance returns a
 * separate UserData object, distinct from the one UserCredential.getInstance returns, so
 * credential fields and listeners set on one are not seen by the other. setTypeCode,
 * setRegisterStatus and setDeviceStatus notify listeners through the inherited notifier; the
 * remaining setters do not.
 */
package com.gallevan.models;

import android.widget.ImageView;

import com.parse.ParseUser;

/**
 * Singleton holding the current user's data.
 */

public class UserData extends UserCredential{

    //Log
    private static final String Tag = "UserApp";

    //Keys
    public static final String DEVICESTATUS = "deviceStatus";
    public static final String TYPECODE = "typeCode";
    public static final String REGISTERSTATUS = "registerStatus";

    //Singleton
    private static UserData userData = new UserData();

    //Attributes
    private boolean newUserFlag = false;
    private String name, lastname, phone, city, promotionCode, pendingPromoCode;
    private String registerStatus;
    private String deviceStatus;
    private String confirmationCode, typeCode;
    private String userID;
    private String tmDevice, tmSerial, androidId;
    /**
     * Holds whatever ParseUser the caller supplies; nothing here fetches or refreshes it.
     */
    private ParseUser currentUser;
    private ImageView imageUser;
    private boolean hasImage;
    private boolean confirmationFlag;

    //Constructor
    private UserData(){
        // Every string field starts empty rather than null, after the implicit super call has
        // already emptied the credential fields. currentUser and imageUser start null, and the
        // booleans start false.
        name = "";
        lastname = "";
        phone = "";
        city = "";
        promotionCode = "";
        registerStatus = "";
        deviceStatus = "";
        confirmationCode = "";
        typeCode = "";
        userID = "";
        tmDevice = "";
        tmSerial = "";
        androidId = "";
        pendingPromoCode = "";
    }

    public static UserData getInstance(){
        if(userData == null){
            // The static field is filled when the class loads, so this branch is only a fallback
            // and the eagerly built instance is what callers normally receive.
            userData = new UserData();
        }
        return userData;
    }

    //Functions
    @Override
    public void reset() {
        // The parent call empties the credential fields and discards every listener, so anything
        // observing this instance must register again after reset.
        super.reset();
        name = "";
        lastname = "";
        phone = "";
        city = "";
        promotionCode = "";
        registerStatus = "";
        deviceStatus = "";
        confirmationCode = "";
        typeCode = "";
        userID = "";
        tmDevice = "";
        tmSerial = "";
        androidId = "";
        pendingPromoCode = "";
        // After reset the confirmation flag is true, while a freshly built instance starts with
        // false. currentUser, imageUser, hasImage and newUserFlag keep their values.
        confirmationFlag = true;
    }

    //Observers
    public void setTypeCode(String typeCode){
        // Fires a "typeCode" event with the previous and new code, even when they are equal. The
        // two setters below follow the same pattern with their own keys.
        String old = this.typeCode;
        this.typeCode = typeCode;
        notifyListeners(this, TYPECODE, old, typeCode);
    }

    public void setRegisterStatus(String registerStatus){
        String old = this.registerStatus;
        this.registerStatus = registerStatus;
        notifyListeners(this, REGISTERSTATUS, old, registerStatus);
    }

    public void setDeviceStatus(String deviceStatus){
        String old = this.deviceStatus;
        this.deviceStatus = deviceStatus;
        notifyListeners(this, DEVICESTATUS, old, deviceStatus);
    }

    //Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCity(String city){ this.city = city;}

    public String getCity(){ return city;}

    public String getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getTmDevice() {
        return tmDevice;
    }

    public void setTmDevice(String tmDevice) {
        this.tmDevice = tmDevice;
    }

    public String getTmSerial() {
        return tmSerial;
    }

    public void setTmSerial(String tmSerial) {
        this.tmSerial = tmSerial;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public ParseUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(ParseUser currentUser) {
        this.currentUser = currentUser;
    }

    public ImageView getImageUser() {
        return imageUser;
    }

    public void setImageUser(ImageView imageUser) {
        this.imageUser = imageUser;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isConfirmationFlag() {
        return confirmationFlag;
    }

    public void setConfirmationFlag(boolean confirmationFlag) {
        this.confirmationFlag = confirmationFlag;
    }

    public boolean isNewUserFlag() {
        return newUserFlag;
    }

    public void setPendingPromoCode(String code){
        // The pending promotion code is kept apart from promotionCode; setting one does not change
        // the other.
        pendingPromoCode = code;
    }

    public String getPendingPromoCode(){
        return pendingPromoCode;
    }
}
