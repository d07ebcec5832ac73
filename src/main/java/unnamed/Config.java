package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*** Retrieve assorted configuration parameters like paths.
 */
public final class Config
{
    private static Properties properties;

    static
    {
        properties = new Properties();
        // load global properties
        try
        {
            // If the resource is absent this returns null, and load then throws
            // NullPointerException, which the IOException catch does not handle.
            InputStream is = Config.class
                                                    .getResourceAsStream("/org/igoweb/igoweb/config.properties");

            properties.load(is);
            is.close();
        } catch (IOException e)
        {
            // Thrown from the static initializer, this surfaces as ExceptionInInitializerError and
            // the class stays unusable.
            throw new RuntimeException("Unable to load config properties: " +
                                       e);
        }
    }

    /*** Return a config property.
      *  @return the value of the property with the given key.  Returns null
      *      if the property isn't found.
      */
    public final static String getConfig(String key)
    {
        return properties.getProperty(key);
    }
}
