package com.gallevo.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.config.GallevoLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds driver attributes as string key/value pairs, together with a count of custom attributes
 * that is capped at 4.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GallevoDriverAttributes {
    private HashMap<String, String> attributes = new HashMap<>();
    // This counts only the keys added by setCustomAttribute; the named setters do not change it.
    private int customAttributeCount = 0;

    public enum ServiceLevel {
        LEVEL_DEFAULT(0), LEVEL_1(1);
        private int value;
        
        ServiceLevel(int value) {
            this.value = value;
        }

        @NonNull
        @Override
        public final String toString() {
            // The numeric value is stored as the "Priority" attribute, for example LEVEL_1 becomes
            // "1", and getServiceLevel parses it back.
            return Integer.toString(value);
        }
    }

    public GallevoDriverAttributes() {
    }

    public GallevoDriverAttributes(JSONObject jObj) throws JSONException {
        // The count is restored as stored and is not recomputed from the attribute keys.
        customAttributeCount = jObj.getInt("numCustomAttributes");
        
        JSONObject jAttrs = jObj.getJSONObject("attributes");
        Iterator<String> keys = jAttrs.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = jAttrs.getString(key);
            attributes.put(key, value);
        }
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("numCustomAttributes", customAttributeCount);
            JSONObject jAttrs = new JSONObject();
            for (String key: attributes.keySet()) {
                jAttrs.put(key, attributes.get(key));
            }
            jObj.put("attributes", jAttrs);
        } catch (JSONException e) {
            GallevoLogger.log(TAG, "toJson", "GallevoDriverAttributes.toJson() error: %s",
                new Object[]{e.getMessage()});
            return null;
        }

        return jObj;
    }

    private static String truncateTo64Chars(String value) {
        // Keeps at most the first 64 chars; shorter strings are returned unchanged. For example, a
        // 70-char name becomes 64 chars.
        return value.substring(0, Math.min(value.length(), 64));
    }

    private static String truncateTo1024Chars(String value) {
        return value.substring(0, Math.min(value.length(), 1024));
    }

    /**
     * This function returns the attributes in json form. These are what is sent to the backend for
     * consumption
     *
     * @return json representation of attributes, or null if it could not be built.
     */
    public String getJsonForUpload() {
        try {
            JSONObject jsonObject = new JSONObject();
            Set<String> attributeKeys = attributes.keySet();
            for (String key : attributeKeys) {
                jsonObject.put(key, attributes.get(key));
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            GallevoLogger.log(TAG, "getJsonForUpload", "GallevoDriverAttributes.getAttributesJsonString() error: %s",
                            new Object[]{e.getMessage()});
            return null;
        }
    }

    /**
     * Sets driver's first name
     *
     * @param firstName driver's first name
     */
    public void setFirstName(@NonNull String firstName) {
        // The "FirstName" key is not counted toward the custom attribute limit.
        attributes.put("FirstName", truncateTo64Chars(firstName));
    }

    /**
     * Sets driver's last name
     *
     * @param lastName driver's last name
     */
    public void setLastName(@NonNull String lastName) {
        attributes.put("LastName", truncateTo64Chars(lastName));
    }

    /**
     * Sets driver's email address
     *
     * @param email driver's email address
     */
    public void setEmail(@NonNull String email) {
        attributes.put("Email", truncateTo64Chars(email));
    }

    /**
     * Sets driver's group
     *
     * @param group driver's group
     */
    public void setGroup(@NonNull String group) {
        attributes.put("Group", truncateTo64Chars(group));
    }

    /**
     * Sets driver's phone number
     *
     * @param phoneNumber driver's phone number without any leading "+" symbols.
     */
    public void setPhoneNumber(@NonNull String phoneNumber) {
        // The check runs before the "+" is added, so at most 21 chars are stored and the 64-char
        // cap never cuts the number. An empty string passes isDigitsOnly and is stored as "+".
        if (!TextUtils.isDigitsOnly(phoneNumber)
                || phoneNumber.length() > 20) {
            throw new IllegalArgumentException(
                    "Number " + phoneNumber + " exceeds length/contains non-numeric characters.");
        }

        // We prefix the phone number with the "+".
        attributes.put("Phone", truncateTo64Chars("+".concat(phoneNumber)));
    }

    /**
     * Sets driver's start date
     *
     * @param startDate driver's start date
     */
    public void setDriverStartDate(@NonNull Date startDate) {
        // Locale.US keeps the digits ASCII, so getDriverStartDate can parse the value with the
        // same pattern.
        final SimpleDateFormat formatter = new SimpleDateFormat(DRIVER_START_DATE_FORMAT, Locale.US);
        String date = formatter.format(startDate);

        attributes.put("StartDate", truncateTo64Chars(date));
    }

    /**
     * Sets driver's service level
     *
     * @param serviceLevel driver's service level
     */
    public void setServiceLevel(@NonNull ServiceLevel serviceLevel) {
        attributes.put("Priority", serviceLevel.toString());
    }

    /**
     * Fetches driver's service level
     *
     * @return driver's service level
     */
    @NonNull
    public ServiceLevel getServiceLevel() {
        ServiceLevel result = ServiceLevel.LEVEL_DEFAULT;
        String serviceLevelString = attributes.get("Priority");
        if (serviceLevelString != null) {
            // A non-numeric value here throws NumberFormatException. Any number other than 1 maps
            // to LEVEL_DEFAULT.
            int serviceLevelInt = Integer.valueOf(serviceLevelString);
            switch (serviceLevelInt) {
                case 1:
                    result = ServiceLevel.LEVEL_1;
                    break;
                case 0:
                default:
                    result = ServiceLevel.LEVEL_DEFAULT;
            }
        }

        return result;
    }

    /**
     * Sets "custom" driver attribute
     *
     * @param attributeName name of the custom attribute
     * @param attributeValue string representing the custom attribute
     * @throws IllegalStateException If user is attempting to set more than 4 custom attributes
     */
    public void setCustomAttribute(@NonNull String attributeName, @NonNull String attributeValue) {
        // A key that already exists is overwritten without counting it. This also applies when the
        // key is a built-in one such as "Email".
        if (attributes.containsKey(truncateTo64Chars(attributeName))) {
            attributes.put(truncateTo64Chars(attributeName), truncateTo1024Chars(attributeValue));
            return;
        }

        // New keys are limited to 4; the fifth distinct name throws. For example, names a, b, c
        // and d fill the quota and e is rejected.
        if (customAttributeCount >= 4) {
            throw new IllegalStateException(
                    "4 Custom attributes already "
                            + "specified. More attributes cannot be specified at this point.");
        }

        // The name is truncated to 64 chars and the value to 1024 chars.
        attributes.put(truncateTo64Chars(attributeName), truncateTo1024Chars(attributeValue));
        ++customAttributeCount;
    }

    /**
     * Returns driver's first name
     *
     * @return driver's first name
     */
    @Nullable
    public String getFirstName() {
        return attributes.get("FirstName");
    }

    /**
     * Returns driver's last name
     *
     * @return driver's last name
     */
    @Nullable
    public String getLastName() {
        return attributes.get("LastName");
    }

    /**
     * Returns driver's email address
     *
     * @return driver's email address
     */
    @Nullable
    public String getEmail() {
        return attributes.get("Email");
    }

    /**
     * Returns driver's group
     *
     * @return driver's group
     */
    @Nullable
    public String getGroup() {
        return attributes.get("Group");
    }

    /**
     * Returns driver's phone number
     *
     * @return driver's phone number
     */
    @Nullable
    public String getPhoneNumber() {
        return attributes.get("Phone");
    }

    /**
     * Returns driver's start date
     *
     * @return driver's start date
     */
    @Nullable
    public Date getDriverStartDate() {
        final String startDateString = attributes.get("StartDate");

        if (startDateString != null) {
            final SimpleDateFormat formatter =  new SimpleDateFormat(DRIVER_START_DATE_FORMAT,
                    Locale.US);
            try {
                // A value that is not in yyyy-MM-dd form, for example from imported JSON, returns
                // null instead of throwing.
                return formatter.parse(startDateString);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the value corresponding to the custom driver attribute
     *
     * @param attributeName name of the custom attribute
     * @return driver's attribute
     */
    @Nullable
    public String getCustomAttribute(@NonNull String attributeName) {
        // setCustomAttribute stores names truncated to 64 chars, so the name is looked up the same
        // way.
        return attributes.get(truncateTo64Chars(attributeName));
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts subclasses, unlike the getClass check in
        // GallevoConfiguration.equals.
        if (obj instanceof GallevoDriverAttributes) {
            GallevoDriverAttributes other = (GallevoDriverAttributes)obj;
            return (attributes.equals(other.attributes)
                    && customAttributeCount == other.customAttributeCount);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return attributes.hashCode() ^ customAttributeCount;
    }

    private static final String DRIVER_START_DATE_FORMAT = "yyyy-MM-dd";
    private static final String TAG = "GallevoDriverAttributes";
}
