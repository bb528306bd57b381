/*
 * Holds one advisory as a Realm record with plain fields and accessors, plus a factory that fills
 * id, name, type and both dates from a JSON object.
 */
package com.raltatix.solo.android.util.airmap.model;

import com.raltatix.solo.android.util.airmap.AirmapDataUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

/**
 * Realm record of one AirMap advisory near the user, keyed by its id and linked to the safety area
 * stored under the same id.
 */
public class SafetyAdvisory extends RealmObject {

    /**
     * Being the primary key, each stored advisory needs a distinct id; the factory takes it as
     * given, an empty string when the key is missing.
     */
    @PrimaryKey
    private String id;
    private String created;
    private String name;
    private String type;
    private String effectiveDate;
    private String expireDate;
    /**
     * A link to a SafetyArea record rather than a copy of its fields.
     */
    private SafetyArea area;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public SafetyArea getArea() {
        return area;
    }

    public void setArea(SafetyArea area) {
        this.area = area;
    }

    /**
     * Missing keys become empty strings; created and area are left for the caller to set.
     */
    public static SafetyAdvisory createSafetyAdvisory(JSONObject advisoryObject) {
        // A new object is unmanaged: the setters below change only memory until it is copied into
        // a Realm.
        SafetyAdvisory advisory = new SafetyAdvisory();
        advisory.setId(advisoryObject.optString(AirmapDataUtils.ID_KEY));
        advisory.setName(advisoryObject.optString(AirmapDataUtils.NAME_KEY));
        advisory.setType(advisoryObject.optString(AirmapDataUtils.TYPE_KEY));
        // Both dates stay the raw strings from the JSON, unparsed, so comparing them depends on
        // the server's format.
        advisory.setEffectiveDate(advisoryObject.optString(AirmapDataUtils.DATE_EFFECTIVE_KEY));
        advisory.setExpireDate(advisoryObject.optString(AirmapDataUtils.DATE_EXPIRE_KEY));
        return advisory;
    }

}
