/*
 * Stores a user's account and contact details in Realm and converts them to and from the User
 * model by reading and writing the model's public fields directly. fromModel creates a managed row
 * in the given Realm and needs an open write transaction. toModel copies every stored value into a
 * new User. getDisplayName joins the two name fields.
 */
package com.torritix.android.fota.entities;

import com.torritix.android.fota.models.User;

import io.realm.Realm;
import io.realm.RealmObject;

public class UserEntity extends RealmObject {

    /**
     * id and uid are separate integers, both copied as given; a row that is never set holds 0 for
     * each.
     */
    private int id;
    private int uid;
    private String email;
    private String firstName;
    private String lastName;
    private String password;
    private String address;
    private String city;
    private String zipCode;
    private String province;
    private String countryCode;
    private String taxCode;
    /**
     * Kept as a plain string, with no date parsing or format check in this class.
     */
    private String contractsAcceptDate;
    /**
     * Copied to and from the model like every other field; nothing in this class sets or checks it
     * otherwise.
     */
    private String token;

    //region access and mutator
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getDisplayName() {
        // String concatenation turns a null part into the text "null", so firstName "Ann" with
        // lastName null gives "Ann null", while "Ann" and "Lee" give "Ann Lee".
        return firstName + " " + lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getContractsAcceptDate() {
        return contractsAcceptDate;
    }

    public void setContractsAcceptDate(String contractsAcceptDate) {
        this.contractsAcceptDate = contractsAcceptDate;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    //endregion

    //region conversion
    public static UserEntity fromModel(User model, Realm realm){
        // Creates the managed row first and then fills it, so this must run inside a write
        // transaction, and model must not be null.
        UserEntity entity = realm.createObject(UserEntity.class);

        // Fields are read directly from User rather than through getters, unlike the conversions
        // in the other entities.
        entity.setId(model.id);
        entity.setUid(model.uid);
        entity.setEmail(model.email);
        entity.setFirstName(model.firstName);
        entity.setLastName(model.lastName);
        entity.setPassword(model.password);
        entity.setAddress(model.address);
        entity.setCity(model.city);
        entity.setZipCode(model.zipCode);
        entity.setProvince(model.province);
        entity.setCountryCode(model.countryCode);
        entity.setTaxCode(model.taxCode);
        entity.setContractsAcceptDate(model.contractsAcceptDate);
        entity.setToken(model.token);

        return entity;
    }

    public User toModel() {
        // The new User is independent of this row, so later edits to it do not change what is
        // stored.
        User model = new User();
        model.id = this.getId();
        model.uid = this.getUid();
        model.email = this.getEmail();
        model.firstName = this.getFirstName();
        model.lastName = this.getLastName();
        model.password = this.getPassword();
        model.address = this.getAddress();
        model.city = this.getCity();
        model.zipCode = this.getZipCode();
        model.province = this.getProvince();
        model.countryCode = this.getCountryCode();
        model.taxCode = this.getTaxCode();
        model.contractsAcceptDate = this.getContractsAcceptDate();
        model.token = this.getToken();
        return model;
    }
    //endregion
}
