/*
 * HoroDaily is a serializable holder for one daily content entry: detail text, subject, status,
 * content type, file path and thumbnail, plus the id of the fortune it belongs to. All fields are
 * public, and each has a plain getter and setter.
 */
package com.dormero.horotalk.ui.pojo;

import java.io.Serializable;

public class HoroDaily implements Serializable{

    /**
     * The constructor does not set this field. It stays null until setFortuneId is called or the
     * field is assigned directly.
     */
    public String fortuneId;
    public String dailyDetail;
    public String contentStatus;
    public String contentType;
    public String dailySubject;
    public String dailyFilePath;
    public String dailyThumbnail;

    /**
     * Arguments come in the order detail, status, file path, subject, type, thumbnail, which
     * differs from the field order. Callers must pass the file path third and the subject fourth,
     * or the two strings are silently swapped.
     */
    public HoroDaily(String dailyDetail, String contentStatus, String dailyFilePath,String dailySubject,String contentType,String dailyThumbnail ) {
        this.dailyDetail = dailyDetail;
        this.contentStatus = contentStatus;
        this.dailySubject = dailySubject;
        this.contentType =contentType;
        this.dailyFilePath = dailyFilePath;
        this.dailyThumbnail = dailyThumbnail;
    }

    public String getFortuneId() {
        return fortuneId;
    }

    public void setFortuneId(String fortuneId) {
        this.fortuneId = fortuneId;
    }

    public String getDailyDetail() {
        return dailyDetail;
    }

    public void setDailyDetail(String dailyDetail) {
        this.dailyDetail = dailyDetail;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public String getDailyFilePath() {
        return dailyFilePath;
    }

    public void setDailyFilePath(String dailyFilePath) {
        this.dailyFilePath = dailyFilePath;
    }

    public String getDailySubject() {
        return dailySubject;
    }

    public void setDailySubject(String dailySubject) {
        this.dailySubject = dailySubject;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDailyThumbnail() {
        return dailyThumbnail;
    }

    public void setDailyThumbnail(String dailyThumbnail) {
        this.dailyThumbnail = dailyThumbnail;
    }
}
