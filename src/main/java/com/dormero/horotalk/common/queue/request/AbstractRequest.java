package com.dormero.horotalk.common.queue.request;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One web-service request: where to post it (requestIp + requestPath), the form parameters, and
 * the response class the reply is parsed into. Serializable, so it travels in an Intent extra to
 * HoroTalkWsService. viewId names the screen that sent it.
 */
public class AbstractRequest<T> implements Serializable {

    private String viewId;
    private String requestIp;
    private String requestPath;
    /**
     * Must name an AbstractResponse subclass, because HoroTalkWsService casts the parsed reply to
     * AbstractResponse. A Class is Serializable, so the request still fits an Intent extra.
     */
    private Class<T> expetedResult;
    /**
     * Starts empty rather than null, so addParam works at once and HoroTalkWsService can iterate
     * the map without a check.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public Class<T> getExpetedResult() {
        return expetedResult;
    }

    public void setExpetedResult(Class<T> expetedResult) {
        this.expetedResult = expetedResult;
    }

    /**
     * Returns the live map, so changes made through it change the request.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * A second value for the same name replaces the first.
     */
    public void addParam(String name, String value) {
        params.put(name, value);
    }
}
