/*
 * Gives subclasses a Parcelable implementation driven by reflection. writeToParcel writes the
 * concrete class name, then every public, non-static, non-final field of a supported type. The
 * shared CREATOR reads the name back, instantiates that class through its no-argument constructor
 * and hydrates it. Both sides sort fields by name, so reading consumes values in exactly the order
 * they were written. Any change to one side's type handling must be mirrored on the other.
 */
package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base class of Parcelable objects.
 * Supports transfer of String, int, long, boolean, double, float, byte[] and enum across processes.
 */
abstract public class ParcelableBase implements Parcelable {

    /**
     * One creator serves every subclass because the class name travels first in the parcel.
     */
    public static final Parcelable.Creator<ParcelableBase> CREATOR =
            new Parcelable.Creator<ParcelableBase>() {
        // Returns null when the named class cannot be found, cannot be instantiated or lacks an
        // accessible no-argument constructor; the error is only logged at debug level.
        private ParcelableBase read(Parcel in) {
            try {
                String className = in.readString();
                ParcelableBase base = (ParcelableBase) Class.forName(className).newInstance();
                hydrate(base, in);
                return base;
            } catch (ClassNotFoundException cnfe) {
                GallevoLogger.debug(LOG_TAG, "createFromParcel", cnfe.toString());
            } catch (InstantiationException ie) {
                GallevoLogger.debug(LOG_TAG, "createFromParcel", ie.toString());
            } catch (IllegalAccessException iae) {
                GallevoLogger.debug(LOG_TAG, "createFromParcel", iae.toString());
            }
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public ParcelableBase createFromParcel(Parcel in) {
            return read(in);
        }

        /** {@inheritDoc} */
        @Override
        public ParcelableBase[] newArray(int size) {
            return new ParcelableBase[size];
        }
    };

    /**
     * Comparator of Field members by name.
     */
    private static final class FieldNameComparator implements Comparator<Field> {
        /** Compares two Field members by name. */
        @Override
        public int compare(Field lhs, Field rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    private static final String LOG_TAG = "GallevoParcelable";
    /**
     * Sorting is needed because getFields returns public fields, inherited ones included, in no
     * guaranteed order.
     */
    private static Comparator<Field> compareMemberByName = new FieldNameComparator();

    /**
     * Hydrates a ParcelableBase object from a Parcel. Hydration is the reverse process to
     * writeToParcel. Used for reading objects from an IPC channel.
     */
    protected static void hydrate(ParcelableBase base, Parcel in) {
        try {
            // Fields come from the object's runtime class, matching what writeToParcel used on the
            // sending side.
            Field[] fields = base.getClass().getFields();
            Arrays.sort(fields, compareMemberByName);

            for (Field field : fields) {
                // Static and final fields are skipped on both sides, so they take no parcel space
                // and are never overwritten.
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    // do not hydrate static/final members
                    continue;
                }

                Class<?> classType = field.getType();
                Object value;
                if (String.class.isAssignableFrom(classType)) {
                    value = in.readString();
                } else if (classType == Integer.TYPE) {
                    value = in.readInt();
                } else if (classType == Long.TYPE) {
                    value = in.readLong();
                } else if (classType == Boolean.TYPE) {
                    // Booleans travel as one byte, 1 for true and 0 for false; any byte other than
                    // 1 reads as false.
                    value = (in.readByte() == 1);
                } else if (classType == Double.TYPE) {
                    value = in.readDouble();
                } else if (classType == Float.TYPE) {
                    value = in.readFloat();
                } else if (classType == byte[].class) {
                    value = in.createByteArray();
                } else if (classType.isEnum()) {
                    // Enums travel by name, and a null name restores null. A name the receiving
                    // enum lacks makes Enum.valueOf throw IllegalArgumentException, which only
                    // IllegalAccessException's handler below does not cover.
                    String name = in.readString();
                    value = name == null ? null : Enum.valueOf((Class<Enum>) field.getType(), name);
                } else {
                    // Unsupported types, such as objects, other arrays and boxed numbers, are
                    // neither read nor written, so they keep their default values after hydration.
                    continue; // ignore unsupported data types
                }
                field.set(base, value);
            }
        } catch (IllegalAccessException iae) {
            GallevoLogger.debug(LOG_TAG, "hydrate", iae.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Flattens this object in to a Parcel. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The class name comes first because CREATOR reads it before any field.
        out.writeString(getClass().getName());

        Field[] fields = getClass().getFields();
        Arrays.sort(fields, compareMemberByName);

        try {
            for (Field field : fields) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    // do not parcelize static/final members
                    continue;
                }

                Class<?> classType = field.getType();
                Object value;
                if (String.class.isAssignableFrom(classType)) {
                    // Strings and enum names share the writeString call at the end of the loop;
                    // every other supported type writes itself and continues.
                    value = (String) field.get(this);
                } else if (classType == Integer.TYPE) {
                    out.writeInt(field.getInt(this));
                    continue;
                } else if (classType == Long.TYPE) {
                    out.writeLong(field.getLong(this));
                    continue;
                } else if (classType == Boolean.TYPE) {
                    out.writeByte((byte) (field.getBoolean(this) ? 1 : 0));
                    continue;
                } else if (classType == Double.TYPE) {
                    out.writeDouble(field.getDouble(this));
                    continue;
                } else if (classType == Float.TYPE) {
                    out.writeFloat(field.getFloat(this));
                    continue;
                } else if (classType == byte[].class) {
                    out.writeByteArray((byte[]) field.get(this));
                    continue;
                } else if (classType.isEnum()) {
                    Object enumObj = field.get(this);
                    // A null enum is written as a null string, which hydrate turns back into null.
                    value = enumObj == null ? null : ((Enum) enumObj).name();
                } else {
                    continue; // ignore unsupported data types
                }
                out.writeString((String) value);
            }
        } catch (IllegalAccessException iae) {
            GallevoLogger.debug(LOG_TAG, "writeToParcel", iae.toString());
        }
    }
}
