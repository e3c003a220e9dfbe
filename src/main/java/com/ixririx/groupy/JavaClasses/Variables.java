/*
 * Holds the SharedPreferences file name, the keys for user data stored there, and two mutable
 * app-wide flags.
 */
package com.ixririx.groupy.JavaClasses;

public class Variables {
    public  static  String shared_pref_name = "user_data";
    public static  String user_id = "userid";
    public  static  String firstname = "firstname";
    public  static  String lastname = "lastname";
    public  static  String profilepic = "profilepic";
    public  static  String is_user_login = "isuser_login";
    public  static  String all_notification = "all_notification";
    public  static  String like_notification = "like_notification";
    public static   String device_token = "device_token";
    public static  boolean sDisableFragmentAnimations = false;
    /**
     * MyRooms_Activity reloads the drawer header from preferences on menu taps while this is true.
     */
    public static  boolean is_profile_change = false;

}
