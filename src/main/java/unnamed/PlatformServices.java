package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Abstract base class which provides services for the rest of the program.
 * Implementations of this class provide platform specific access to
 * resources and URLs, and may disable some features.
 *
 * <P>The active implementation is found by name when this class is loaded.
 */
public abstract class PlatformServices {

    /** Active or singleton platform service instance. */
    private static PlatformServices instance;

    static {
        // see if either of the known implementations are accessible
        for (int i = 0; ; i++) try {
            Class serviceClass;
            switch (i) {
        // Candidates are tried in order; the first that loads and constructs becomes the instance.
        case 0: serviceClass = Class.forName("gC"); break;
        case 1: serviceClass = Class.forName("hu"); break;
      default: serviceClass = null; break; }

            // With every candidate used up, instance stays null and isAvailable returns false.
            if (serviceClass == null) break; // last chance, give up

            instance = (PlatformServices)serviceClass.newInstance();
            break; } // successfully found service

        catch (Throwable ex) {
            // Any failure, whether a missing class, a constructor error or a failed cast, moves on
            // to the next candidate.
            instance = null; } // continue searching
    }

    /**
     * Returns true if platform services are implemented for this
     * environment and can be used.
     */
    public static final boolean isAvailable() {
        return instance != null; }

    /**
     * Opens a stream for URL with the given URL string.
     * @param urlString URL to access
     * @return Stream to read data at URL
     */
    public static final InputStream openResource(String urlString)
        throws IOException {

        // The static accessors do not check instance, so they throw NullPointerException unless
        // isAvailable is true.
        return instance.openStream(urlString); }

    /**
     * Open a stream to read a resource.
     * @param urlString URL to read
     * @return Stream to read data at URL
     */
    public abstract InputStream openStream(String urlString)
        throws IOException;

    /**
     * Opens a stream to write the given URL.
     * @param urlString URL to access
     * @param contentLength Length of data object that will be written to stream
     */
    public static final OutputStream createResource(String urlString, long contentLength)
        throws IOException {

        return instance.createStream(urlString, contentLength); }

    /**
     * Open a stream to create a new resource.
     * @param urlString URL to create
     * @param contentLength Length of data object that will be written to stream
     * @return Stream to write data to
     */
    public abstract OutputStream createStream(String urlString, long contentLength)
        throws IOException;

    /** Checks a URL to see if it can be used. */
    public static final boolean isUrlAllowed(URL url) {
        return instance.checkUrl(url); }

    /** Checks a URL to see if it can be used. */
    public abstract boolean checkUrl(URL url);

    /** Checks a feature with the active implementation. */
    public static final boolean isFeatureEnabled(Listener feature) {
        return instance.checkFeature(feature); }

    /** Checks a feature; returns false unless overridden. */
    public boolean checkFeature(Listener feature) {
        // Subclasses that do not override this report every feature as disabled.
        return false; }
  }
