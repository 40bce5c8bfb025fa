/*
 * Describes one extra charge service: code/title pairs for its type, value type and action, a
 * float value, value and distance limits, and split and per-unit flags.
 */
package com.braralin.www.begourmet.api.entities;

public class ExtraService {
    public Integer extraChargeID;
    public CodeTitlePair<String, String> serviceType;
    public String title;
    public CodeTitlePair<String, String> valueType;
    public Float value;
    public CodeTitlePair<String, String> actionType;
    public ValueLimit valueLimit;
    public ValueLimit distanceLimit;
    public boolean isSplit;
    public boolean isPricePerUnit;
}
