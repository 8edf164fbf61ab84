// Stand-in for the host platform: one record of an entity, its properties by name (see kd.bos.orm.query.EntityStore).
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Property names are case-insensitive. A dotted name "p.q" reads q of the referenced record p; "p.id" is the
 * reference's value itself.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The properties as set or loaded (host use). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String tail = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(tail);
        }
        if ("id".equals(tail) && head != null) {
            return head;
        }
        return values.get(key.replace('.', '_'));
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : NumberUtils.toInt(v == null ? null : v.toString().trim());
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).longValue() : NumberUtils.toLong(v == null ? null : v.toString().trim());
    }

    /** The referenced record; a stored reference value gives a record holding just its id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if ("".equals(v.toString().trim()) || "0".equals(v.toString().trim())) {
            return null;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", v);
        return ref;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ENGLISH);
    }
}
