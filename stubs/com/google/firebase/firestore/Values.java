// Stand-in for Firestore's value handling: what a field may hold, copies, nested paths and the query order of values.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Values {
    /** What lookup gives for a field that is not there (a field can hold null). */
    static final Object MISSING = new Object();

    private Values() {
    }

    /** Turns what the app writes into a stored value: Long, Double, Boolean, String, Timestamp, reference, List, Map or null. */
    static Object encode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double
                || v instanceof Timestamp || v instanceof DocumentReference) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                out.put((String) e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(encode(o));
            return out;
        }
        if (v.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (v instanceof Number || v instanceof Character) {
            throw new IllegalArgumentException("Unsupported type: " + v.getClass().getName());
        }
        // GeoPoint, Blob and FieldValue sentinels such as serverTimestamp get no special handling
        // here and fall through to the bean mapping. The SDK stores the first two as their own
        // value types and resolves the sentinels when it writes.
        return BeanMapper.toMap(v);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + data.getClass().getName());
        }
        return (Map<String, Object>) encoded;
    }

    /** A deep copy, so a snapshot never changes under the reader. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(copy(o));
            return out;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> m) {
        return m == null ? null : (Map<String, Object>) copy(m);
    }

    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, FieldPath path) {
        Object cur = data;
        for (String seg : path.segments()) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(seg)) return MISSING;
            cur = ((Map<String, Object>) cur).get(seg);
        }
        return cur;
    }

    /** Sets a nested field, making the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> data, FieldPath path, Object value) {
        Map<String, Object> cur = data;
        List<String> segs = path.segments();
        for (int i = 0; i < segs.size() - 1; i++) {
            Object next = cur.get(segs.get(i));
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(segs.get(i), next);
            }
            cur = (Map<String, Object>) next;
        }
        cur.put(segs.get(segs.size() - 1), value);
    }

    /** set(..., SetOptions.merge()): maps merge key by key, other values replace. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 8;
        return 9;
    }

    static boolean sameType(Object a, Object b) {
        return typeOrder(a) == typeOrder(b);
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN after every other number, while Firestore orders NaN
                // before all other numbers, so a NaN field sorts and filters differently here.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 6:
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 8: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                Map<String, Object> ma = (Map<String, Object>) a, mb = (Map<String, Object>) b;
                Iterator<String> ia = new TreeSet<>(ma.keySet()).iterator(), ib = new TreeSet<>(mb.keySet()).iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    String ka = ia.next(), kb = ib.next();
                    int c = ka.compareTo(kb);
                    if (c != 0) return c;
                    c = compare(ma.get(ka), mb.get(kb));
                    if (c != 0) return c;
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
        }
    }

    /** A seed file's JSON as stored values: whole numbers become Long, others Double. */
    static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> out = new LinkedHashMap<>();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                out.put(k, fromJson(o.opt(k)));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.opt(i)));
            return out;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            double d = n.doubleValue();
            if (n instanceof Integer || n instanceof Long || (d == Math.rint(d) && !json.toString().contains("."))) return n.longValue();
            return d;
        }
        return json;
    }
}
