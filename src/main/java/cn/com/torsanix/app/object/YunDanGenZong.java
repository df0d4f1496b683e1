/*
 * Describes one tracking entry of a waybill: code, type, place, time, user and memo as strings,
 * plus a list of image URLs. Values pass through the accessors unchanged and unchecked.
 */
package cn.com.torsanix.app.object;

import java.util.ArrayList;

public class YunDanGenZong {
    private String TrackCode;
    private String TrackType;
    /**
     * Declared as ArrayList, so setImgUrlList accepts only that class rather than any List; it is
     * null until set, and getImgUrlList returns the stored object, so changes made through it
     * change this entry.
     */
    private ArrayList<String> ImgUrlList;
    /**
     * Latitude, Longitude and Position are unparsed text, and nothing keeps them consistent with
     * one another.
     */
    private String Latitude;
    private String Longitude;
    private String Position;
    private String TrackTime;
    private String TrackUser;
    private String TrackMemo;

    public ArrayList<String> getImgUrlList() {
        return ImgUrlList;
    }

    public void setImgUrlList(ArrayList<String> imgUrlList) {
        ImgUrlList = imgUrlList;
    }

    public String getTrackCode() {
        return TrackCode;
    }

    public void setTrackCode(String trackCode) {
        TrackCode = trackCode;
    }

    public String getTrackType() {
        return TrackType;
    }

    public void setTrackType(String trackType) {
        TrackType = trackType;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getPosition() {
        return Position;
    }

    public void setPosition(String position) {
        Position = position;
    }

    public String getTrackTime() {
        return TrackTime;
    }

    public void setTrackTime(String trackTime) {
        TrackTime = trackTime;
    }

    public String getTrackUser() {
        return TrackUser;
    }

    public void setTrackUser(String trackUser) {
        TrackUser = trackUser;
    }

    public String getTrackMemo() {
        return TrackMemo;
    }

    public void setTrackMemo(String trackMemo) {
        TrackMemo = trackMemo;
    }
}
