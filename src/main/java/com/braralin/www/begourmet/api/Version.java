/*
 * Describes an app version record with IDs, names, app type, timestamp, and nullable isCanceled
 * and forceUpdate flags.
 */
package com.braralin.www.begourmet.api;

public class Version {

    public String _id;
    public String title;
    public String version;
    public String versionName;
    public String appType;
    public String timeStamp;
    public Integer appVersionID;
    public Boolean isCanceled;
    public Boolean forceUpdate;
}
