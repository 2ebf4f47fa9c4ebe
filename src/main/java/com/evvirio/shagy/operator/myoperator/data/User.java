/*
 * Holds a user's profile as plain strings. Three constructors fill different subsets of the eleven
 * fields, and any field a constructor does not set stays null, so getters may return null
 * depending on how the object was built. Only idName can be changed after construction.
 */
package com.evvirio.shagy.operator.myoperator.data;

public class User {
    private String userId; //User Id
    private String mobileNo; //Mobile Number
    private String email; //Email ID
    private String name; //Name
    /**
     * The date of birth is kept as raw text with no parsing or format check.
     */
    private String dob; //DOB
    private String gender; //Gender
    private String address1; //Address 1
    private String country; //Country
    private String state; //State
    private String city; //City
    private String idName;

    //Constructor #1
    public User(String userId, String mobileNo, String name, String dob, String gender,
                String address1, String country, String state, String city,
                String idName) {
        // Constructor #1 takes no email, so getEmail returns null for objects built this way.
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.name = name;
        this.dob = dob;
        this.gender = gender;
        this.address1 = address1;
        this.country = country;
        this.state = state;
        this.city = city;
        this.idName = idName;
    }

    //Constructor #2
    public User(String userId, String mobileNo, String email, String name,
                String address1,
                String country, String state, String city) {
        // Constructor #2 leaves dob, gender and idName null, so the caller must use setIdName if
        // an id name is needed later.
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.email = email;
        this.name = name;
        this.address1 = address1;
        this.country = country;
        this.state = state;
        this.city = city;
    }

    //Constructor #3
    public User(String userId, String mobileNo, String email, String name,
                String dob, String gender, String address1,
                String country, String state, String city,
                String idName) {
        // Constructor #3 is the only one that sets all eleven fields.
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.email = email;
        this.name = name;
        this.dob = dob;
        this.gender = gender;
        this.address1 = address1;
        this.country = country;
        this.state=state;
        this.city = city;
        this.idName = idName;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    /**
     * Returns null unless the object was built with constructor #2 or #3.
     */
    public String getEmail() {return email;}

    public String getName() {return name;}

    public String getDob() {return dob;}

    public String getGender() {return gender;}

    public String getAddress1() {return address1;}

    public String getCountry() {return country;}

    public String getState() {return state;}

    public String getCity() {return city;}

    public String getIdName() { return idName; }

    /**
     * Sets the value as given, with no null or empty check.
     */
    public void setIdName(String idName) { this.idName = idName; }
}
