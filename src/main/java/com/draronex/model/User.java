/*
 * Plain record of a user account's ids, contact details, password, status, login token and
 * new-account flag, all as public fields.
 */
package com.draronex.model;

public class User {

    public String _id;
    public String _ID;
    public String userid;
    public String phone;
    public String psw;
    public String email;
    public String name;
    public String region;
    public String status;
    public String token;
    public int newAccount;

}
