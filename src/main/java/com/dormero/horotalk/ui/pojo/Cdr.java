/*
 * Holds the display strings for one call history row. Most fields are public and also have
 * accessors. status and startTime have setters but no getters. The two purchase display strings
 * are private, so they can only be read or written through their accessors.
 */
package com.dormero.horotalk.ui.pojo;

import java.io.Serializable;

/**
 * One row of the call history list, filled from a CdrList.CdrDto. A row is a date header
 * (showHeader), a call record (showBody), or both; a new instance shows neither.
 */
public class Cdr implements Serializable {

    public String name;
    public String callType;
    public String status;
    public String usage;
    public String startTime;
    private String purchaseDisplayDate;
    private String purchaseDisplayTime;
    /**
     * Only rows with this set show a date header; the purchase display date and time are the
     * values a header or row shows.
     */
    public boolean showHeader;
    public boolean showBody;

    /**
     * Both flags would already default to false. A row stays hidden until the code filling it
     * turns on a header, a body, or both.
     */
    public Cdr() {
        this.showHeader = false;
        this.showBody = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getPurchaseDisplayDate() {
        return purchaseDisplayDate;
    }

    public void setPurchaseDisplayDate(String purchaseDisplayDate) {
        this.purchaseDisplayDate = purchaseDisplayDate;
    }

    public String getPurchaseDisplayTime() {
        return purchaseDisplayTime;
    }

    public void setPurchaseDisplayTime(String purchaseDisplayTime) {
        this.purchaseDisplayTime = purchaseDisplayTime;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowBody() {
        return showBody;
    }

    public void setShowBody(boolean showBody) {
        this.showBody = showBody;
    }
}
