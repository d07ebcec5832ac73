/*
 * Settings backed by java.util.prefs: bindClass picks the user node for a class's package, and
 * every other method reads or writes that node, so it must be called first. Strings, booleans and
 * numbers go straight into preference keys. Other objects are written as XMLEncoder text with
 * whitespace between tags removed and read back with XMLDecoder. Collections and maps get their
 * own child node, emptied before each store, holding numbered keys v0, v1 and so on, plus k0, k1
 * and so on for map keys. When the first element is a String, Number or Boolean, its class name is
 * also stored under t, tk or tv, so the fetch methods can rebuild values through that class's
 * String constructor.
 */
package unnamed;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

public final class PreferencesStore extends Settings {

    private Preferences prefs;
    /**
     * Matches whitespace between a closing and an opening tag; writeXml uses it to shrink the XML,
     * so ">\n  <" becomes "><".
     */
    public static final Pattern tagGap = Pattern.compile(">\\s+<");

    public final void bindClass(Class clazz) {
        prefs = Preferences.userNodeForPackage(clazz);
    }

    /**
     * A null value deletes the key instead of storing it.
     */
    public final void storeString(String name, String value) {
        if (value == null) {
            prefs.remove(name);
       } else {
            prefs.put(name, value);
        }
    }

    public final void storeCollection(String name, Collection items) {
        Preferences node = prefs.node(name);
        Iterator iter;
        Object first;
        boolean isSimple = false;
        int index = 0;

        try {
            // Clearing first drops entries left by an earlier, longer collection; otherwise a
            // stale v5 could be read back after storing four items.
            node.clear();
        } catch (BackingStoreException e) {
            throw new RuntimeException("Can't change prefs", e);
        }

        if (!items.isEmpty()) {
            first = items.iterator().next();

            // Only the first element decides the encoding: if it is simple, every element is
            // stored with toString and later rebuilt with that element's class; e.g. ["a","b"]
            // gives t=java.lang.String, v0=a, v1=b.
            if ((first instanceof String) || (first instanceof Number) ||
                (first instanceof Boolean)) {
                node.put("t", first.getClass().getName());
                isSimple = true;
            }
        }

        iter = items.iterator();

        while (iter.hasNext()) {
            String key = new StringBuffer().append("v").append(index).toString();
            if (isSimple) {
                node.put(key, iter.next().toString());
            } else {
                // Non-simple elements become XML; a null element makes writeXml remove its key,
                // which leaves a gap in the numbering.
                writeXml(node, key, iter.next());
            }
            index++;
        }
    }

    public final void storeMap(String name, Map items) {
        Preferences node = prefs.node(name);

        try {
            node.clear();
        } catch (BackingStoreException e) {
            throw new RuntimeException("Can't change prefs", e);
        }

        Map.Entry entry;
        Set entries;
        boolean simpleK = false;
        boolean simpleV = false;

        entries = items.entrySet();
        if (!entries.isEmpty()) {
            entry = (Map.Entry) entries.iterator().next();
            // Keys and values are typed separately from the first entry, so a map from String to
            // some bean gets tk but no tv, and its values are written as XML.
            if (((entry.getKey() instanceof String) ||
                (entry.getKey() instanceof Number) ||
                    (entry.getKey() instanceof Boolean))) {
                node.put("tk", entry.getKey().getClass().getName());
                simpleK = true;
            }
            if ((entry.getValue() instanceof String) ||
                (entry.getValue() instanceof Number) ||
                    (entry.getValue() instanceof Boolean)) {
                node.put("tv", entry.getValue().getClass().getName());
                simpleV = true;
            }
        }
        int index = 0;

        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            entry = (Map.Entry) iterator.next();
            // Key and value of one entry share an index, e.g. k0 and v0, which is how fetchMap
            // pairs them again.
            String key = new StringBuffer().append("k").append(index).toString();

            if (simpleK) {
                node.put(key, entry.getKey().toString());
            } else {
                writeXml(node, key, entry.getKey());
            }
            key = new StringBuffer().append("v").append(index).toString();

            if (simpleV) {
                node.put(key, entry.getValue().toString());
            } else {
                writeXml(node, key, entry.getValue());
            }

            index++;
        }
    }

    public final void storeObject(String name, Object object) {
        writeXml(prefs, name, object);
    }

    /**
     * Null removes the key, so fetchObject later returns its default for that name.
     */
    private void writeXml(Preferences node, String name, Object object) {
        if (object == null) {
            node.remove(name);

            return;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(bout);

        encoder.writeObject(object);
        // Closing the encoder completes the XML document before the bytes are read.
        encoder.close();
        try {
            node.put(name, tagGap.matcher(new String(bout.toByteArray(), "UTF-8")).replaceAll("><"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public final void fetchCollection(String name, Collection items) {
        try {
            // A name that was never stored leaves items untouched.
            if (!prefs.nodeExists(name)) {
                return;
            }

            Preferences node = prefs.node(name);
            Constructor con = null;
            Object value;
            String valStr;

            String typeClassName;
            typeClassName = node.get("t", null);
            // With a stored type, each value is built by that class's public constructor taking
            // one String, e.g. new Integer("42"); without a type, each value is decoded as XML.
            if (typeClassName != null) {
                con = Class.forName(typeClassName).getConstructor(stringArgs);
            }
            int index = 0;
            Object[] args = new String[1];

            // Reading stops at the first index with no stored value, so no count needs to be
            // stored separately.
            while ((valStr = node.get(new StringBuffer().append("v").append(index).toString(), null)) != null) {
                args[0] = valStr;

                if (con == null) {
                    value = decodeObject(valStr);
                } else {
                    value = con.newInstance(args);
                }
                // Values whose XML fails to decode come back null and are skipped.
                if (value != null) {
                    items.add(value);
                }
                index++;
            }
        } catch (BackingStoreException e) {
            throw new RuntimeException("Can't read prefs", e);
        } catch (ClassNotFoundException e) {
            return;
        } catch (Throwable e) {
            throw new RuntimeException("Error reading prefs", e);
        }
    }

    public final void fetchMap(String name, Map items) {
        try {
            if (!prefs.nodeExists(name)) {
                return;
            }

            Preferences node = prefs.node(name);
            Constructor conK = null;
            Constructor conV = null;
            Object key;
            Object value;
            String keyStr;
            String valStr;
            String typeClassName;

            typeClassName = node.get("tk", null);
            if (typeClassName != null) {
                conK = Class.forName(typeClassName).getConstructor(stringArgs);
            }
            typeClassName = node.get("tv", null);
            if (typeClassName != null) {
                conV = Class.forName(typeClassName).getConstructor(stringArgs);
            }

            int index = 0;
            Object[] argsK = new String[1];
            Object[] argsV = new String[1];

            while ((keyStr = node.get(new StringBuffer().append("k").append(index).toString(), null)) != null) {
                argsK[0] = keyStr;
                // A missing v entry gives null here; for XML values decodeObject then returns null
                // and the pair is skipped.
                valStr = node.get(new StringBuffer().append("v").append(index).toString(), null);
                argsV[0] = valStr;

                if (conK == null) {
                    key = decodeObject(keyStr);
                } else {
                    key = conK.newInstance(argsK);
                }
                if (conV == null) {
                    value = decodeObject(valStr);
                } else {
                    value = conV.newInstance(argsV);
                }
                // An entry is kept only when both its key and its value decoded.
                if ((key != null) && (value != null)) {
                    items.put(key, value);
                }
                index++;
            }
        } catch (BackingStoreException e) {
            throw new RuntimeException("Can't read prefs", e);
        } catch (ClassNotFoundException e) {
            return;
        } catch (Throwable e) {
            throw new RuntimeException("Error reading prefs", e);
        }
    }

    public final void storeBoolean(String name, boolean b) {
        prefs.putBoolean(name, b);
    }

    public final void storeFloat(String name, float f) {
        prefs.putFloat(name, f);
    }

    public final void storeInt(String name, int i) {
        prefs.putInt(name, i);
    }

    public final void storeLong(String name, long l) {
        prefs.putLong(name, l);
    }

    public final String fetchString(String name, String defaultValue) {
        return prefs.get(name, defaultValue);
    }

    /**
     * Returns the default both when the key is absent and when its text cannot be decoded.
     */
    public final Object fetchObject(String name, Object defaultValue) {
        String value;
        Object object;

        if ((value = prefs.get(name, null)) == null) {
            return defaultValue;
        }
        object = decodeObject(value);
        if (object == null) {
            return defaultValue;
        }

        return object;
    }

    /**
     * Any failure while decoding, whether malformed XML or a missing class, becomes null rather
     * than an exception.
     */
    private Object decodeObject(String value) {
        try {
            XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(
                        value.getBytes("UTF-8")));
            return dec.readObject();
        } catch (Throwable t) {
            return null;
        }
    }

    public final boolean fetchBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    public final float fetchFloat(String name, float defaultValue) {
        return prefs.getFloat(name, defaultValue);
    }

    public final int fetchInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public final long fetchLong(String name, long defaultValue) {
        return prefs.getLong(name, defaultValue);
    }

    public final boolean removeValue(String name) {
        prefs = prefs.node(name);
        return true;
    }
    /**
     * Parameter list for getConstructor, holding String.class, which is loaded once through
     * loadClass and cached in stringClass.
     */
    private static Class[] stringArgs = {PreferencesStore.stringClass == null
            ? (PreferencesStore.stringClass = loadClass("java.lang.String")) : PreferencesStore.stringClass};

    /**
     * Turns a missing class into a NoClassDefFoundError with the lookup failure as its cause.
     */
    public static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }

    }

    public static Class stringClass;
}
