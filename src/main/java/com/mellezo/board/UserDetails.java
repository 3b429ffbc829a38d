/*
 * Plain holder for one user's account fields, with public fields and an empty constructor so that
 * an instance can be filled field by field.
 */
package com.mellezo.board;

public class UserDetails {

    public Boolean readOnly = false;
    public Integer downloads = 0;
    public Double lastEdited = 10000.0;
    public String uid;
    public String email;
    public String token;
    public String accessCode;
    public String rollNo;
    public String collegeCode;
    public String username;
    public String userType;

    public UserDetails() {
    }

    /**
     * accessCode is not set here and stays null, while readOnly, downloads and lastEdited keep
     * their initial values.
     */
    public UserDetails(String email, String token, String username, String uid, String rollNo, String collegeCode, String userType) {
        this.email = email;
        this.token = token;
        this.username = username;
        this.rollNo = rollNo;
        this.collegeCode = collegeCode;
        this.uid = uid;
        this.userType = userType;
    }
}
