/*
 * Stores application settings behind static typed setters and getters that either delegate to a
 * backend subclass or use a shared in-memory map. initBackend first tries to create the backend
 * reflectively; if that fails it falls back to load, which reads a serialized map from a platform
 * resource or a dot file in the user's home directory. save writes the map back to the same path,
 * so load must run before it. Every change fires a property change to per-key listeners, whose
 * events carry the map as their source.
 */
package unnamed;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Settings {
    /**
     * Null means all values live in the local map and are persisted by load and save.
     */
    private static Settings backend;
    private static boolean loaded = false;
    private static final HashMap values = new HashMap();
    /**
     * In backend mode events are fired with a null old value, so listeners hear every set there,
     * not only real changes.
     */
    private static PropertyChangeSupport listeners
	= new PropertyChangeSupport(values);
    private static String filePath = null;

    public final static void setObject(String key, Object value) {
	if (backend == null) {
	    storeLocal(key, value);
	    return;
	} 
	backend.storeObject(key, value);
	listeners.firePropertyChange(key, null, value);
    }

    /**
     * A null value removes the key. An event fires only if the old object is a different reference
     * from the new one, and the support object skips equal non-null pairs as well.
     */
    private static void storeLocal(String key, Object value) {
	Object old;
	if (value == null)
	    old = values.remove(key);
	else
	    old = values.put(key, value);
	if (old != value)
	    listeners.firePropertyChange(key, old, value);
    }

    public final static void setString(String key, String value) {
	if (backend == null) {
	    storeLocal(key, value);
	    return;
	}
	backend.storeString(key, value);
	listeners.firePropertyChange(key, null, value);
    }

    public final static void setCollection(String key, Collection value) {
	if (backend == null) {
	    storeLocal(key, value);
	    return;
	}
	backend.storeCollection(key, value);
	listeners.firePropertyChange(key, null, value);
    }

    public final static void setMap(String key, Map value) {
	if (backend == null) {
	    storeLocal(key, value);
	    return;
	}
	backend.storeMap(key, value);
	listeners.firePropertyChange(key, null, value);
    }


    public final static void setInt(String key, int value) {
	if (backend == null) {
	    storeLocal(key, new Integer(value));
	    return;
	}
	backend.storeInt(key, value);
	listeners.firePropertyChange(key, null, new Integer(value));
    }

    public final static void setLong(String key, long value) {
	if (backend == null) {
	    storeLocal(key, new Long(value));
	    return;
	}
	backend.storeLong(key, value);
	listeners.firePropertyChange(key, null, new Long(value));
    }

    public final static void setFloat(String key, float value) {
	if (backend == null) {
	    storeLocal(key, new Float(value));
	    return;
	}
	backend.storeFloat(key, value);
	listeners.firePropertyChange(key, null, new Float(value));
    }

    public final static void setBoolean(String key, boolean value) {
	if (backend == null) {
	    storeLocal(key, new Boolean(value));
	    return;
	}
	backend.storeBoolean(key, value);
	listeners.firePropertyChange(key, null, new Boolean(value));
    }

    /**
     * In local mode a missing key and a stored null both give def; the typed getters below cast
     * the stored object, so reading a key with the wrong type, such as getLong on a value set by
     * setInt, throws ClassCastException.
     */
    public final static Object getObject(String key, Object def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		answer = def;
	    return answer;
	} 
	return backend.fetchObject(key, def);
    }
     
    public final static String getString(String key, String def) {
	if (backend == null) {
	    String answer;
	    if ((answer = (String)values.get(key)) == null) 
		answer = def;
	    return answer;
	} 
	return backend.fetchString(key, def);
    }

    public final static Collection getCollection(String key, Collection def) {
	if (backend == null) {
	    Collection answer;
	    if ((answer = (Collection)values.get(key)) == null) 
		answer = def;
	    return answer;
	} 
	// def itself is passed to the backend and then returned, so backend mode yields whatever the
	// backend left in def.
	backend.fetchCollection(key, def);
	return def;
    }

    public final static Map getMap(String key, Map def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		answer = def;
	    return (Map)answer;
	} 
	backend.fetchMap(key, def);
	return def;
    }

    public final static int getInt(String key, int def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		return def;
	    return ((Integer)answer).intValue();
	} 
	return backend.fetchInt(key, def);
    }

    public final static long getLong(String key, long def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		return def;
	    return ((Long)answer).longValue();
	} 
	return backend.fetchLong(key, def);
    }

    public final static float getFloat(String key, float def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		return def;
	    return ((Float)answer).floatValue();
	}
	return backend.fetchFloat(key, def);
    }

    public final static boolean getBoolean(String key, boolean def) {
	if (backend == null) {
	    Object answer;
	    if ((answer = values.get(key)) == null) 
		return def;
	    return ((Boolean)answer).booleanValue();
	} 
	return backend.fetchBoolean(key, def);
    }

    /**
     * Listeners are keyed, so a listener hears only changes to its own key.
     */
    public final static void addListener(String key,
					 PropertyChangeListener listener)
    {
	listeners.addPropertyChangeListener(key, listener);
    }

    public final static void removeListener(String key,
					    PropertyChangeListener listener)
    {
	listeners.removePropertyChangeListener(key, listener);
    }

    /**
     * Any Throwable while creating the backend is swallowed and the file fallback is used. Returns
     * null on success or a formatted error message from load.
     */
    public final static String initBackend(String name, Class cls) {
	if (backend == null) {
	    // Use the platform backend class when it is present.
	    try {
		backend = (Settings)Class.forName("unnamed.PreferencesStore").newInstance();
	    } 
		catch (Throwable e) { }
	} 
	if (backend == null)
	    return load(name);
	else {
	    backend.bindClass(cls);
	    loaded = true;
	    return null;
        }
    }

    /**
     * Returns null on success, and also when the home-directory file does not exist, in which case
     * loaded stays false and the map stays empty.
     */
    public final static String load(String name) {
	InputStream in = null;
	String problem = null;
	if (PlatformServices.isAvailable()) {
	    filePath = name;
	    try {
		in = PlatformServices.openResource(name);
	    } 
	      catch (IOException e) {
		problem = e.toString();
	    }
	}
	else {
	    // For example name "app" with home "/home/u" gives "/home/u/.apprc".
	    filePath = System.getProperty("user.home", ".")
		    + "/." + name + "rc";
	    try {
		in = new FileInputStream(filePath);
	    } catch (FileNotFoundException e) { return null; }
	}
	if (problem == null) {
	    try {
		ObjectInputStream oin = new ObjectInputStream(in);
		HashMap map = (HashMap)oin.readObject();
		oin.close();
		for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
		    String key = (String)i.next();
		    // Values go in through storeLocal, so listeners already registered hear each loaded
		    // key.
		    storeLocal(key, map.get(key));
		}
		// Restores the working directory that save recorded under the same key.
		if (PlatformServices.isAvailable()) {
		    String workingDir = Settings.getString(
			"org.igoweb.util:workingDir", null);
		    if (workingDir != null)
			System.setProperty("user.dir", workingDir);
		}
		loaded = true;
	    }
	      catch (Exception e) {
		problem = e.toString();
		try {
		    in.close();
		} catch (Exception e2) { }
	    }
	}
	// Message 0 gets the path when known, otherwise the bare name, plus the exception text.
	if (problem != null)
	    problem = Messages.formatArgs(0, new Object[] {
	    filePath == null ? name : filePath.toString(), problem } );
	return problem;
    }

    public abstract void bindClass(Class cls);

    public abstract void storeObject(String key, Object value); 
    public abstract void storeString(String key, String value); 
    public abstract void storeCollection(String key, Collection value); 
    public abstract void storeMap(String key, Map value); 
    public abstract void storeInt(String key, int value);
    public abstract void storeLong(String key, long value);
    public abstract void storeBoolean(String key, boolean value);
    public abstract void storeFloat(String key, float value);

    public abstract Object fetchObject(String key, Object def); 
    public abstract String fetchString(String key, String def); 
    public abstract void fetchCollection(String key, Collection def); 
    public abstract void fetchMap(String key, Map def); 
    public abstract int fetchInt(String key, int def);
    public abstract long fetchLong(String key, long def);
    public abstract boolean fetchBoolean(String key, boolean def);
    public abstract float fetchFloat(String key, float def);

    /**
     * Does nothing in backend mode. Returns null on success or message 1 with the path and the I/O
     * error.
     */
    public final static String save() {
	if (backend != null)
	    return null;
	else try {
	    OutputStream out;
	    if (PlatformServices.isAvailable()) {
		// Records the current working directory so the next load under platform services can
		// restore it.
		storeLocal("org.igoweb.util:workingDir",
		    System.getProperty("user.dir"));
		out = PlatformServices.createResource(filePath, 10240L);
	    }
	    else
		 out = new FileOutputStream(filePath);
	    try {
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(values);
		oout.close(); 
	    } finally {
		// Closing the raw stream in finally releases it even when serialization throws partway.
		out.close();
	    }
	    return null;
	} 
	  catch(IOException ex) {
	    return Messages.formatArgs(1,
		new Object[] { filePath.toString(), ex.getMessage() });
	}
    } 

    public final static void clearValue(String key) {
	if (backend == null) {
	    storeLocal(key, null);
	    return;
	} 
	backend.storeObject(key, null);
	listeners.firePropertyChange(key, null, null);
    } 

    public static final boolean isLoaded() { return loaded; }

    /**
     * Only the backend supports removal; in local mode nothing changes and false is returned, so
     * use clearValue there.
     */
    public final static boolean remove(String key) {
	if (backend == null)
	    return false;
	backend.removeValue(key);
	return true;
    }

    public abstract boolean removeValue(String key); 
}
