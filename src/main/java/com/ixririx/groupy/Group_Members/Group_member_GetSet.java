package com.ixririx.groupy.Group_Members;

/**
 * One entry of Groups/<group_id>/members, filled by the database from its children.
 */
public class Group_member_GetSet {

    String role, user_id, user_name, user_pic;

    public String getRole() {
        return role;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_pic() {
        return user_pic;
    }
}
