/*
 * Holds one safety zone classification as a Realm object, with level constants, plain accessors
 * and static helpers. An instance is built either by copying another instance field by field or by
 * parsing a JSON object. toRealm parses the JSON and then stores the result through the given
 * Realm. Two helpers map a level string to a color resource, falling back to the info color.
 * Another helper orders two levels as info below caution below warning.
 */
package com.raltatix.solo.android.util.airmap.model;

import android.support.annotation.ColorRes;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.raltatix.solo.android.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyZoneClassification extends RealmObject {

    //region Safety zone level values
    public static final String LEVEL_CAUTION = "caution";
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_INFO = "info";
    //endregion

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({LEVEL_CAUTION, LEVEL_INFO, LEVEL_WARNING})
    public @interface SafetyLevel {
    }

    /**
     * Filled from the JSON "id". toRealm uses copyToRealm, which inserts rather than updates, so
     * storing a second object with an id that already exists conflicts with the stored row.
     */
    @PrimaryKey
    private String id;

    /**
     * The JSON factory never sets this field or createdVersion, so parsed objects keep null and 0
     * here; only the copy factory carries them over.
     */
    private String date;

    private int createdVersion;

    /**
     * The JSON factory always sets this to a fixed constant, whatever the JSON contains.
     */
    private String source;

    /**
     * The JSON "types" array joined with commas and no spaces, e.g. ["a","b"] becomes "a,b" and an
     * empty array becomes "".
     */
    private String airmapTypes;

    private String name;

    private String notice;

    private String instructions;

    /**
     * Meant to hold one of the LEVEL_ constants, but the JSON factory stores the incoming string
     * unchecked.
     */
    private String level;

    private boolean enabled;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCreatedVersion() {
        return createdVersion;
    }

    public void setCreatedVersion(int createdVersion) {
        this.createdVersion = createdVersion;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAirmapTypes() {
        return airmapTypes;
    }

    public void setAirmapTypes(String airmapTypes) {
        this.airmapTypes = airmapTypes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public
    @SafetyLevel
    String getLevel() {
        return level;
    }

    public void setLevel(@SafetyLevel String level) {
        this.level = level;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null for a null source. Otherwise it copies all ten fields into a new instance
     * created with new, so the copy is not attached to any Realm.
     */
    public static SafetyZoneClassification createSafetyZoneClassification(SafetyZoneClassification source) {
        if (source == null)
            return null;

        SafetyZoneClassification classification = new SafetyZoneClassification();
        classification.setId(source.getId());
        classification.setDate(source.getDate());
        classification.setCreatedVersion(source.getCreatedVersion());
        classification.setSource(source.getSource());
        classification.setAirmapTypes(source.getAirmapTypes());
        classification.setName(source.getName());
        classification.setNotice(source.getNotice());
        classification.setInstructions(source.getInstructions());
        classification.setLevel(source.getLevel());
        classification.setEnabled(source.getEnabled());

        return classification;
    }

    /**
     * Every key read here is required: getString, getBoolean or getJSONArray throws JSONException
     * when a key is absent, and nothing is returned.
     */
    public static SafetyZoneClassification createSafetyZoneClassification(JSONObject safetyZoneJson) throws JSONException {
        SafetyZoneClassification classification = new SafetyZoneClassification();
        classification.setId(safetyZoneJson.getString("id"));
        classification.setSource("3DR");
        classification.setName(safetyZoneJson.getString("name"));
        classification.setNotice(safetyZoneJson.getString("notice"));
        classification.setInstructions(safetyZoneJson.getString("instructions"));
        classification.setEnabled(safetyZoneJson.getBoolean("enabled"));

        final String level = safetyZoneJson.getString("level");
        classification.setLevel(level);

        final JSONArray types = safetyZoneJson.getJSONArray("types");
        final int typesCount = types.length();
        StringBuilder typesBuilder = new StringBuilder();
        for (int i = 0; i < typesCount; i++) {
            typesBuilder.append(types.getString(i)).append(",");
        }

        // Drops the trailing comma left by the loop. The guard is needed because an empty "types"
        // array leaves the builder empty, and setLength(-1) would throw.
        if (typesBuilder.length() > 0) {
            typesBuilder.setLength(typesBuilder.length() - 1);
        }
        classification.setAirmapTypes(typesBuilder.toString());

        return classification;
    }

    /**
     * copyToRealm must run inside a write transaction on this Realm, so callers have to open one
     * first.
     */
    public static void toRealm(Realm realm, JSONObject safetyZone) throws JSONException {
        SafetyZoneClassification classification = createSafetyZoneClassification(safetyZone);

        realm.copyToRealm(classification);
    }

    public static
    @ColorRes
    int getMarkerColorPerLevel(@SafetyLevel String level) {
        // A null, empty or unrecognized level falls through to the info marker color.
        if (!TextUtils.isEmpty(level)) {
            switch (level) {
                case LEVEL_CAUTION:
                    return R.color.marker_caution_level;
                case LEVEL_INFO:
                    return R.color.marker_info_level;
                case LEVEL_WARNING:
                    return R.color.marker_warning_level;
            }
        }
        return R.color.marker_info_level;
    }

    public static
    @ColorRes
    int getColorPerLevel(@SafetyLevel String level) {
        // Uses the same fallback as the marker helper: anything other than a known level maps to
        // the info color.
        if (!TextUtils.isEmpty(level)) {
            switch (level) {
                case LEVEL_CAUTION:
                    return R.color.caution_level;
                case LEVEL_INFO:
                    return R.color.info_level;
                case LEVEL_WARNING:
                    return R.color.warning_level;
            }
        }
        return R.color.info_level;
    }

    /**
     * Returns a negative, zero or positive value with the order info < caution < warning. A null
     * or empty argument throws IllegalArgumentException. Two equal strings return 0 even when they
     * are not known levels.
     */
    public static int compareSafetyLevel(@SafetyLevel String safetyLevel1, @SafetyLevel String safetyLevel2) {
        if (TextUtils.isEmpty(safetyLevel1) || TextUtils.isEmpty(safetyLevel2))
            throw new IllegalArgumentException("None of the arguments can be null or empty.");

        if (safetyLevel1.equals(safetyLevel2))
            return 0;

        // Worked cases: (caution, warning) gives -1 and (caution, info) gives 1. Warning against
        // any different level gives 1. Info, or an unknown first level, gives -1. An unknown
        // second level therefore ranks below caution but above info.
        switch (safetyLevel1) {
            case LEVEL_CAUTION:
                switch (safetyLevel2) {
                    case LEVEL_WARNING:
                        return -1;
                    default:
                        return 1;

                }

            case LEVEL_WARNING:
                return 1;

            case LEVEL_INFO:
            default:
                return -1;
        }
    }
}
