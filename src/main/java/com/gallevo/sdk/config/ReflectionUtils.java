/*
 * Reflection helpers: one collects the instance fields that take part in serialization across a
 * class hierarchy, and the other creates an instance, turning instantiation failures into null.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public final class ReflectionUtils {
    /**
     * Returns the non-static, non-transient fields of the class and its superclasses, except
     * serialVersionUID. The scan includes DataPoint and stops there, or at RecordFactory.
     *
     * @return All fields of the class.
     */
    @NonNull
    public static Field[] getSerializableFields(Class<?> cls) {

        // A HashSet gathers the fields, so the returned array has no defined order.
        Set<Field> serializableFields = new HashSet<>();
        Class<?> childCls = cls;

        try {
            // The walk climbs superclasses until it reaches RecordFactory, which is excluded, or
            // DataPoint, which is included and then stops the loop below, or runs past Object.
            for (; childCls != RecordFactory.class && childCls != null;
                    childCls = childCls.getSuperclass()) {
                Field[] newFields = childCls.getDeclaredFields();
                for (int i = 0; i < newFields.length; i++) {
                    Field f = newFields[i];

                    // Exclude non-serializable fields
                    boolean fieldIsTransient = Modifier.isTransient(f.getModifiers());
                    boolean fieldIsStatic = Modifier.isStatic(f.getModifiers());
                    // Static fields, transient fields and serialVersionUID are left out; private
                    // fields are included, since getDeclaredFields returns them.
                    if (!fieldIsStatic && !fieldIsTransient && !"serialVersionUID".equals(f.getName())) {
                        serializableFields.add(f);
                    }
                }

                // Stop scanning after retrieving DataPoint type
                if (childCls == DataPoint.class) {
                    break;
                }
            }
        } catch (SecurityException e) {
            GallevoLogger.log(
                    "ReflectionUtility",
                    "getDataPointFields",
                    "Security Exception in " + cls.getName());
            // The SecurityException is logged with the starting class name and then rethrown.
            throw e;
        }

        return serializableFields.toArray(new Field[serializableFields.size()]);
    }

    public static <T> T newInstanceOrNull(Class<? extends T> cls) {
        try {
            // Uses the no-argument constructor; instantiation and access failures become null,
            // while other exceptions thrown by the constructor are not caught here.
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }
}
