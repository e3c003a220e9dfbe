/*
 * Holds one chat message as plain fields so it can be passed in a Bundle as Serializable. Only
 * likes_no and likesMap have setters; the rest are filled when the database maps a message's
 * children onto it. Chat_Activity reads one-to-one messages into the same class, and those carry
 * no group_id, user_pic, pic_url or blocked_id.
 */
package com.ixririx.groupy.Chat.Group_Chat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of Groupchat/<group_id>, filled by the database from its children. likes_no and
 * likesMap are worked out from its "likes" child by the screen.
 */
public class Group_Chat_GetSet implements Serializable {

    /**
     * All values are strings, timestamp included; in the one-to-one chat it holds the dd-MM-yyyy
     * HH:mm:ss text written by SendMessage.
     */
    String user_id, chat_id, group_id, user_pic, type, message, pic_url, blocked_id, timestamp, likes_no;
    /**
     * The inner Map is untyped, so readers cast its contents themselves.
     */
    HashMap<String, Map> likesMap;

    public String getUser_id() {
        return user_id;
    }

    public String getChat_id() {
        return chat_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getPic_url() {
        return pic_url;
    }

    public String getBlocked_id() {
        return blocked_id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLikes_no() {
        return likes_no;
    }

    public void setLikes_no(String likes_no) {
        this.likes_no = likes_no;
    }

    public HashMap<String, Map> getLikesMap() {
        return likesMap;
    }

    public void setLikesMap(HashMap<String, Map> likesMap) {
        this.likesMap = likesMap;
    }
}
