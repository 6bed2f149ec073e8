/*
 * Base for timestamped records that can be flattened into a map for upload. asMapForUpload walks
 * the fields returned by ReflectionUtils.getSerializableFields and keeps only strings, primitives
 * (boxed by reflection) and enums. Equality and hashing depend only on the timestamp, so two
 * different points with the same time compare equal.
 */
package com.gallevo.sdk.config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class DataPoint extends ParcelableBase implements Timestamped {

    private static final String LOG_TAG = "DataPoint";

    public long timestamp;

    public DataPoint() {
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = new HashMap<>();
        // getClass() gives the runtime subclass, so the subclass's fields are the ones serialized.
        Field[] fields = ReflectionUtils.getSerializableFields(getClass());

        try {
            for (Field field : fields) {
                Class<?> clazz = field.getType();
                // Null fields are left out of the map rather than mapped to null.
                if (field.get(this) == null) {
                    continue;
                }
                // Fields of any other type, such as lists or nested objects, fall through every
                // branch and are not uploaded.
                if (String.class
                        .isAssignableFrom(clazz) || clazz.isPrimitive()) {
                    map.put(field.getName(), field.get(this));
                } else if (ValuedEnum.class.isAssignableFrom(clazz)) {
                    ValuedEnum valuedEnum = (ValuedEnum) field.get(this);
                    //noinspection unchecked
                    map.put(field.getName(), (valuedEnum.getValue()));
                } else if (clazz.isEnum()) {
                    Enum<?> enumValue = (Enum<?>) field.get(this);
                    map.put(field.getName(), enumValue.name());
                }
            }
        } catch (IllegalAccessException e) {
            // One inaccessible field ends the loop; the returned map holds only the fields put
            // before it.
            GallevoLogger.log(LOG_TAG, "asMapForUpload", e.toString());
        }

        return map;
    }

    public DataPoint(DataPoint dataPoint) {
        this.timestamp = dataPoint.timestamp;
    }

    /**
     * Return the byte size of this object has when uploaded to the server
     *
     * @return the size of the event when uploaded
     */
    public abstract int uploadSizeBytes();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataPoint)) {
            return false;
        }
        DataPoint dataPoint = (DataPoint) o;
        return this.timestamp == dataPoint.timestamp;
    }

    @Override
    public int hashCode() {
        // Must be reproducible and consistent with equals: so timestamp
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
