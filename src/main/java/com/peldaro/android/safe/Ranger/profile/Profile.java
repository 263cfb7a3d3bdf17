/*
 * Plain child profile record; both ids start at 0, and the rest stay null or 0.0 until
 * ProfileFeeder fills them.
 */
package com.peldaro.android.safe.Ranger.profile;

public class Profile
{
    public int childID = 0;
    public int qrCodeID = 0;
    public String parent_email;
    public String child_name;
    public double limit_ne_lat;
    public double limit_ne_lng;
    public double limit_sw_lat;
    public double limit_sw_lng;
}
