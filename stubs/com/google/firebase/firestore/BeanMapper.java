// Stand-in for Firestore's class mapper: toObject() and set()/add() of plain objects (no-arg constructor, setters or fields, getters, @PropertyName).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BeanMapper {
    private BeanMapper() {
    }

    /** A plain object's getters and public fields as a document map. */
    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        Class<?> cls = bean.getClass();
        try {
            for (Method m : cls.getMethods()) {
                // This stub has no @Exclude check, so annotated getters and fields are written to
                // the map and set by toObject, while the SDK leaves them out.
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
                String name = m.getName(), prop;
                if (name.startsWith("get") && name.length() > 3) prop = decapitalize(name.substring(3));
                else if (name.startsWith("is") && name.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = decapitalize(name.substring(2));
                else continue;
                PropertyName pn = m.getAnnotation(PropertyName.class);
                out.put(pn != null ? pn.value() : prop, Values.encode(m.invoke(bean)));
            }
            for (Field f : cls.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                PropertyName pn = f.getAnnotation(PropertyName.class);
                out.put(pn != null ? pn.value() : f.getName(), Values.encode(f.get(bean)));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + cls.getName(), e);
        }
        return out;
    }

    /** toObject(): a new instance by the no-arg constructor, each document field set through its setter or field. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> cls) {
        // This stub gives @DocumentId and @ServerTimestamp no handling, while the SDK fills a
        // @DocumentId property with the document's id.
        if (cls == Object.class || Map.class.isAssignableFrom(cls)) return (T) Values.copy(data);
        T bean;
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName() + " could not be created", e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !m.getName().startsWith("set") || m.getName().length() <= 3) continue;
            PropertyName pn = m.getAnnotation(PropertyName.class);
            setters.put(pn != null ? pn.value() : decapitalize(m.getName().substring(3)), m);
        }
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                PropertyName pn = f.getAnnotation(PropertyName.class);
                fields.putIfAbsent(pn != null ? pn.value() : f.getName(), f);
            }
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            try {
                Method setter = setters.get(key);
                if (setter == null && key.startsWith("is") && key.length() > 2 && Character.isUpperCase(key.charAt(2))) {
                    setter = setters.get(decapitalize(key.substring(2)));
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0], key));
                    continue;
                }
                // A key with neither a setter nor a field is dropped silently here, while the SDK
                // logs a warning naming it, or throws when the class is marked
                // @ThrowOnExtraProperties.
                Field field = fields.get(key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType(), key));
                }
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException("Could not set field " + key + " of class " + cls.getName(), ex);
            }
        }
        return bean;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String key) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            if (raw.isPrimitive()) throw new RuntimeException("Field " + key + " is null and cannot be set on a primitive");
            return null;
        }
        if (raw == Object.class) return Values.copy(value);
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw mismatch(value, raw, key);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // intValue() wraps here, so a stored 3000000000 becomes -1294967296, while the SDK
            // throws for a number outside the 32-bit range.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == Number.class) return n;
            throw mismatch(value, raw, key);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) return value;
            throw mismatch(value, raw, key);
        }
        if (raw == Timestamp.class) {
            if (value instanceof Timestamp) return value;
            throw mismatch(value, raw, key);
        }
        if (raw == Date.class) {
            if (value instanceof Timestamp) return ((Timestamp) value).toDate();
            throw mismatch(value, raw, key);
        }
        if (raw.isEnum() && value instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) value);
        if (raw.isInstance(value) && !(value instanceof Map) && !(value instanceof List)) return value;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof List)) throw mismatch(value, raw, key);
            Type elem = args.length == 1 ? args[0] : Object.class;
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) out.add(convert(o, elem, key));
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) throw mismatch(value, raw, key);
            Type val = args.length == 2 ? args[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), convert(e.getValue(), val, key));
            return out;
        }
        if (value instanceof Map) return toObject((Map<String, Object>) value, raw);
        throw mismatch(value, raw, key);
    }

    private static RuntimeException mismatch(Object value, Class<?> raw, String key) {
        return new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + raw.getSimpleName() + " (found in field '" + key + "')");
    }

    private static String decapitalize(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
