package com.torritix.android.fota.models;

/**
 * User of the web service, sent to POST /users and answered by GET /users/me; field names are the
 * JSON keys. UserEntity copies every field, so a new field must be added there too.
 */
public class User {

    public int id;
    public int uid;
    public String email;
    public String firstName;
    public String lastName;
    public String password;
    public String address;
    public String city;
    public String zipCode;
    public String province;
    public String countryCode;
    public String taxCode;
    public String contractsAcceptDate;
    public String token;

}
