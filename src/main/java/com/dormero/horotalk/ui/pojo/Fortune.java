/*
 * Fortune is a serializable record of one fortune item: string id, name, status, thumbnail
 * reference, topic, favorite flag, rate and video fields, plus an int thumbnail. The constructor
 * fills seven of these fields. Each field also has a plain getter and setter. The fields are
 * public as well, so callers can read or change them directly without the accessors.
 */
package com.dormero.horotalk.ui.pojo;

import java.io.Serializable;

public class Fortune implements Serializable{

    public String fortuneId;
    public String fortuneName;
    public String fortuneStatus;
    public String fortuneThumbnail;
    public String fortuneTopic;
    public String fortuneFavorite;
    /**
     * The int thumbnail is separate from the string fortuneThumbnail. Each comes from its own
     * constructor argument, and neither is derived from the other.
     */
    public int thumbnail;
    public String fortuneRate;
    public String fortuneVdo;

    /**
     * The argument order differs from the field order. The string thumbnail is the fourth argument
     * and the int thumbnail the last, so strings passed in the wrong positions end up in the wrong
     * fields without any error. fortuneRate and fortuneVdo are not taken here and stay null until
     * their setters run.
     */
    public Fortune(String fortuneId, String fortuneName, String fortuneStatus,String fortuneThumbnail, String fortuneTopic,String fortuneFavorite,int thumbnail) {
        this.fortuneId = fortuneId;
        this.fortuneName = fortuneName;
        this.fortuneStatus = fortuneStatus;
        this.fortuneTopic = fortuneTopic;
        this.fortuneFavorite = fortuneFavorite;
        this.thumbnail = thumbnail;
        this.fortuneThumbnail = fortuneThumbnail;
    }

    public String getFortuneId() {
        return fortuneId;
    }

    public void setFortuneId(String fortuneId) {
        this.fortuneId = fortuneId;
    }

    public String getFortuneName() {
        return fortuneName;
    }

    public void setFortuneName(String fortuneName) {
        this.fortuneName = fortuneName;
    }

    public String getFortuneStatus() {
        return fortuneStatus;
    }

    public void setFortuneStatus(String fortuneStatus) {
        this.fortuneStatus = fortuneStatus;
    }

    public String getFortuneThumbnail() {
        return fortuneThumbnail;
    }

    public void setFortuneThumbnail(String fortuneThumbnail) {
        this.fortuneThumbnail = fortuneThumbnail;
    }

    public String getFortuneTopic() {
        return fortuneTopic;
    }

    public void setFortuneTopic(String fortuneTopic) {
        this.fortuneTopic = fortuneTopic;
    }

    public String getFortuneFavorite() {
        return fortuneFavorite;
    }

    public void setFortuneFavorite(String fortuneFavorite) {
        this.fortuneFavorite = fortuneFavorite;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFortuneRate() {
        return fortuneRate;
    }

    public void setFortuneRate(String fortuneRate) {
        this.fortuneRate = fortuneRate;
    }

    public String getFortuneVdo() {
        return fortuneVdo;
    }

    public void setFortuneVdo(String fortuneVdo) {
        this.fortuneVdo = fortuneVdo;
    }
}
