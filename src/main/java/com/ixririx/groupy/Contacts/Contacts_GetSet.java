package com.ixririx.groupy.Contacts;

/**
 * One phone contact. isexits is true when the number is a user (or, in add-member mode, already
 * a member of the group).
 */
public class Contacts_GetSet {

    String username, number, picture, uid;
    boolean isexits;
    int imagecolor;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean getIsexits() {
        return isexits;
    }

    public void setIsexits(boolean isexits) {
        this.isexits = isexits;
    }

    public int getImagecolor() {
        return imagecolor;
    }

    public void setImagecolor(int imagecolor) {
        this.imagecolor = imagecolor;
    }
}
