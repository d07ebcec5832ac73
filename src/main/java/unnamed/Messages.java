package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * <code>Messages</code> loads localized string tables and formats
 * messages from them.
 */

public abstract class Messages {

    public static Class callerClass = null;

    /**
     * Reads a table of Strings from the resource whose
     * path name is indicated by the given string. In the parameter
     * string, path separators can be either '.' or '/'.
     */

    public static final void load(String resource) {
        strings = loadStringTable(resource, Locale.getDefault(), false);
    }


    /** Loads a table of Strings for the given locale from a resource */

    public static final String[] loadStringTable(String resource, Locale locale, boolean intern) {
        // Most specific first. Locale fr_CA tries "_fr_CA", then "_fr", then no suffix.
        final String suffixes[] = new String[] { "_" + locale.getLanguage() + '_' + locale.getCountry(), "_" + locale.getLanguage(), ""};

        try {
            final String resPath = resource.replace('.', '/');
            // A leading '/' makes the lookup absolute rather than relative to the class's package.
            // An empty resource name throws here.
            final String absoluteResource = resPath.charAt(0) == '/' ? resPath : '/' + resPath;

            for (int i = 0; i < suffixes.length; i++) {
                final InputStream in;
                // The class is looked up once and cached in callerClass.
                if ((in = (callerClass != null ? callerClass : (callerClass = loadClass("unnamed.Messages"))).getResourceAsStream(absoluteResource + suffixes[i] + ".stringTable")) != null) {
                    final DataInputStream stream = new DataInputStream(new BufferedInputStream(in));
                    try {
                    // Table format is an int count followed by that many UTF strings. Empty
                    // strings are stored as null.
                    final int count = stream.readInt();
                    final String[] strings = new String[count];
                    for (int j = 0; j < count; j++) {
                        String s = stream.readUTF();
                        if (s.length() > 0)
                            strings[j] = intern ? s.intern() : s;
                    }
                    return strings;
                    } finally {
                        stream.close();
                    }
                }
            }

            // Missing tables and read errors both surface as RuntimeException.
            throw new RuntimeException("Resource bundle " + absoluteResource + " not found");
        }
        catch (IOException exc) { throw new RuntimeException("Error during resource I/O: " + exc); }
    }

    /**
     * Returns the String table read by load().
     */

    public static final String[] getStrings() { return strings; }

    public static final boolean showDocument2(String url, String target) { return showUrlIn(url, true, target); }

    public static final boolean showUrl(String url, boolean relative) { return showUrlIn(url, relative, "_blank"); }

    public static final boolean showUrlIn(String url, boolean relative, String target) {
        // Returns false when standalone or on a malformed URL. With relative set, url is
        // resolved against the applet's document base.
        if (applet == null)
            return false;
        try {
            if (relative)
                applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), url), target);
            else
                applet.getAppletContext().showDocument(new URL(url), target);
            return true;
        }
        catch (MalformedURLException exc) { return false; }
    }

    /**
     * load must run first. Entries that were empty in the table come back null.
     */
    public static final String getString(int index) {
        return strings[index];
    }

    public static final String formatInt(int formatIndex, int value) {
        return formatArgs(formatIndex, new Object[] {new Integer(value)});
    }

    public static final String formatFloat(int formatIndex, float value) {
        return formatArgs(formatIndex, new Object[] {new Float(value)});
    }

    public static final String formatArgs(int formatIndex, Object[] args) {
        return MessageFormat.format(strings[formatIndex], args);
    }

    public static final String formatObject(int formatIndex, Object arg) {
        return formatArgs(formatIndex, new Object[] {arg});
    }

    public static final Applet getApplet() { return applet; }

    /**
     * Returns <tt>true</tt> iff no applet is set, i.e. the program is
     * running standalone.
     */
    public static final boolean isStandalone() {
        return (applet == null);
    }

    /**
     * Formats a number of seconds as hours, minutes and seconds.
     * @param timeSeconds how many seconds to be displayed in display format
     * @return the display format String
     */
    public static final String formatTime(int timeSeconds) {
        // For example, 3725 seconds is passed as 1, 2 and 5.
        return formatArgs(2, new Object[] {new Integer(timeSeconds / 3600), new Integer(timeSeconds / 60 % 60), new Integer(timeSeconds % 60)});
    }

    /**
     * Parses a time given either as hours, minutes and seconds or as
     * minutes and seconds.
     *
     * @param str the time String
     * @return number of seconds described by str
     */
    public static final int parseTime(String str) throws ParseException {
        try {
            // Hour, minute and second fields 1, 2 and 5 give 3725. If this format fails, minute
            // and second fields 2 and 5 give 125. A failure of the second format propagates.
            final Object[] arr = (new MessageFormat(getString(3))).parse(str);
            return ((Number) arr[0]).intValue() * 3600 + ((Number) arr[1]).intValue() * 60 + ((Number) arr[2]).intValue();
        }
        catch (ParseException exc0) {
            final Object[] arr = (new MessageFormat(getString(4))).parse(str);
            return ((Number) arr[0]).intValue() * 60 + ((Number) arr[1]).intValue();
        }
    }

    public static final void playBell() {
        if (soundEnabled) {
            try {
                // Loaded lazily on the first bell. On a NullPointerException the bell is skipped
                // and bellClip stays null, so the next call retries.
                if (bellClip == null)
                    bellClip = Applet.newAudioClip((callerClass == null ? (callerClass = loadClass("unnamed.Messages")) : callerClass).getClassLoader().getResource("org/igoweb/util/sounds/bell.au"));
            }
            catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }
            bellClip.play();
        }
    }

    public static final void setSoundEnabled(boolean b) { soundEnabled = b; }

    public static final boolean isSoundEnabled() { return soundEnabled; }

    private static Applet applet = null;
    private static String[] strings = null;
    private static boolean soundEnabled = true;
    private static AudioClip bellClip;

    /**
     * A missing class becomes an Error rather than a checked exception.
     */
    public static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
