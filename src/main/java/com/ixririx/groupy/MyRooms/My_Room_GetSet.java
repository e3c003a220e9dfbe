/*
 * Holds one group's id, name, picture, topic and members as plain text with setters. topic can be
 * set but has no getter, so it can't be read back from outside the package, and members is a
 * single String rather than a list.
 */
package com.ixririx.groupy.MyRooms;

/**
 * One group tile on the home screen, filled from Groups/<group_id>.
 */
public class My_Room_GetSet {

    String id, name, picture, topic, members;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
