package com.draronex.utils;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns an entity into the row BDManage stores: one column per plain field (text and numbers),
 * named as the field. Nested objects and lists are left out; a null number stays NULL.
 */
public class EntitiesUtils {

    public ContentValues get(Object obj) {
        ContentValues values = new ContentValues();
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            f.setAccessible(true);
            Object v;
            try {
                v = f.get(obj);
            } catch (IllegalAccessException e) {
                continue;
            }
            String name = f.getName();
            if (f.getType() == String.class) values.put(name, (String) v);
            else if (v instanceof Float) values.put(name, (Float) v);
            else if (v instanceof Double) values.put(name, (Double) v);
            else if (v instanceof Long) values.put(name, (Long) v);
            else if (v instanceof Integer) values.put(name, (Integer) v);
        }
        return values;
    }
}
