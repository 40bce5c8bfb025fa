/*
 * Holds a user account, profile and contact data along with a related supplier, products and
 * tables. The login-style constructors and the UserSMS and UserTwoFA setters set app to "mobile"
 * and fill the private smsCode or key. The registration constructors fill profile fields and leave
 * app unset. getContactInfo builds a UserContact from the name, email and phone on first use and
 * then caches it.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Tables;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class User {
    public int userID;
    public int organizationID;
    public String account, email, password, emailVerification, firstName, lastName, phone, token;
    /**
     * These fields are private with no getters, but Gson in toJSONElement still writes them
     * because it serializes fields by reflection.
     */
    private String app, smsCode, key, referralCode;
    private Integer countryID;
    public Country country;
    public FormattedPhone formattedPhone;
    public String avatarPath;
    public UserAddress billingInfo;
    public UserAddress deliveryAddress;
    public UserType userType;
    public Boolean twoFA, smsVerification;
    public Status status;
    public Supplier supplier;
    public ArrayList<Product> products;
    public ArrayList<Tables> tables;
    public Properties properties;
    public boolean hasCompanies;

    public UserContact contactInfo;

    public User(String account, String password){
        this.account = account;
        this.password = password;
        this.app = "mobile";
    }

    public User(String account, String password, String smsCode, String key){
        this.account = account;
        this.password = password;
        this.app = "mobile";
        this.smsCode = smsCode;
        this.key = key;
    }

    public User() {
    }

    public User(String account, String password, String firstName, String lastName, FormattedPhone formattedPhone, String phone, String email) {
        this.account = account;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.formattedPhone = formattedPhone;
        this.email = email;
    }

    public User(String account, String password, String firstName, String lastName, FormattedPhone formattedPhone, String phone, String email, String referralCode) {
        this.account = account;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.formattedPhone = formattedPhone;
        this.email = email;
        this.referralCode = referralCode;
    }

    /**
     * Overwrites this instance's credentials and SMS code and returns the same object for
     * chaining; no new User is created.
     */
    public User UserSMS(String account, String password, String smsCode){
        this.account = account;
        this.password = password;
        this.app = "mobile";
        this.smsCode = smsCode;
        return this;
    }

    /**
     * Follows the same pattern as UserSMS, storing key instead of an SMS code.
     */
    public User UserTwoFA(String account, String password, String key){
        this.account = account;
        this.password = password;
        this.app = "mobile";
        this.key = key;
        return this;
    }

    /**
     * Serializes the user passed in, which need not be this one, to a JSON tree and concatenates
     * it with an empty string to get its JSON text.
     */
    public String toJSONElement(User user){
        return "" + new Gson().toJsonTree(user,new TypeToken<User>(){}.getType());
    }

    /**
     * Only null checks are made: a null first name gives just the last name and a null last name
     * just the first, e.g. "Ana" and "Pop" give "Ana Pop". Empty strings are kept as they are.
     */
    public String getFullName() {
        String ret = (firstName != null ? firstName : "");
        if (lastName != null)
            ret += (firstName != null ? " " : "") + lastName;
        return ret;
    }

    /**
     * Builds the contact once and caches it in contactInfo, so later calls return the cached
     * object whatever requireValidPhone says. Returns null when a valid phone is required, none is
     * valid and nothing is cached.
     */
    public UserContact getContactInfo(boolean requireValidPhone) {
        if(contactInfo == null) {
            // when a valid phone is required, no contact is built without one
            if(!requireValidPhone || (formattedPhone != null && formattedPhone.isValid)) {
                contactInfo = new UserContact();
                // Name pieces are included only when non-empty, but the space is added whenever
                // both names are non-null.
                contactInfo.name = (firstName != null && !firstName.equals("") ? firstName : "") +
                        (firstName != null && lastName != null ? " " : "") +
                        (lastName != null && !lastName.equals("") ? lastName : "");
                contactInfo.email = email;
                contactInfo.phone = phone;
            }
        }
        return contactInfo;
    }
}
