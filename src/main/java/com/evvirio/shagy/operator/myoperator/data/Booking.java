/*
 * Holds one booking as an unchanging record: the constructor copies all fifteen values and the
 * class offers only getters, so a Booking cannot change after it is built. It implements
 * Serializable, so a whole instance, with the customer's name, phone number and address, can be
 * written out and read back by Java serialization.
 */
package com.evvirio.shagy.operator.myoperator.data;

import java.io.Serializable;

/**
 * Serialization works because every field is an int or a String; a new field of a type that is not
 * serializable would make writing an instance fail at run time.
 */
public class Booking implements Serializable {
    /**
     * Booking type, payment mode and status are plain int codes; no value range or meaning is
     * checked or defined in this class.
     */
    private int bookingType;  //Type of Booking
    private String bookingNo; //Booking Number
    private String serviceName; //Service Name
    /**
     * Date, time and estimated delivery time are stored as given, with no parsing or format check,
     * so callers must agree on the text format.
     */
    private String bookingDt; //Booking Date
    private String bookingTm; //Booking Time
    private String expDelTm; //Estimated Delivery Time
    /**
     * Stored as a whole number, so any fractional part of the bill cannot be represented here.
     */
    private int totalBillValue; //Total Bill Value
    private int paymentMode; //Payment Method
    private int status; //Booking Status
    private String userId; //User ID
    private String userName; //User Name
    private String userNumber; //User Phone Number
    private String userAddress; //User Address
    private String userCity; //User City
    private String userState; //User State

    //Constructor
    public Booking(int bookingType, String bookingNo, String serviceName,
                   String bookingDt, String bookingTm, String expDelTm,
                   int totalBillValue, int paymentMode, int status,
                   String userId, String userName, String userNumber,
                   String userAddress, String userCity, String userState) {
        // Most parameters are Strings next to each other, so swapping two of them, for example
        // userCity and userState, still compiles but stores the values in the wrong fields.
        this.bookingType = bookingType;
        this.bookingNo = bookingNo;
        this.serviceName = serviceName;
        this.bookingDt = bookingDt;
        this.bookingTm = bookingTm;
        this.expDelTm = expDelTm;
        this.totalBillValue = totalBillValue;
        this.paymentMode = paymentMode;
        this.status = status;
        this.userId = userId;
        this.userName = userName;
        this.userNumber = userNumber;
        this.userAddress = userAddress;
        this.userCity = userCity;
        this.userState = userState;
    }

    /**
     * No setters exist, so changing a booking means building a new instance.
     */
    public int getBookingType() {
        return bookingType;
    }

    public String getBookingNo() {
        return bookingNo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getBookingDt() {
        return bookingDt;
    }

    public String getBookingTm() {
        return bookingTm;
    }

    public String getExpDelTm() {
        return expDelTm;
    }

    public int getTotalBillValue() {
        return totalBillValue;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getUserCity() {
        return userCity;
    }

    public String getUserState() {
        return userState;
    }
}
