/*
 * Static helpers that load classpath images into memory, clip text to a pixel width with a
 * message-7 suffix, and open help. Help goes through PlatformServices, through a help class
 * registered once, or through Messages.showDocument2. Class objects are looked up on first use and
 * cached in public static fields.
 */
package unnamed;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class bV
{
    private static Constructor helpConstructor = null;
    public static Class ownerClass;
    public static Class stringClass;

    static
    {
	Toolkit tk = Toolkit.getDefaultToolkit();
    }



    public static final Image loadImage(String name)
    {
	// A leading slash makes getResourceAsStream resolve the name from the classpath root rather
	// than relative to this class's package.
	if (name.charAt(0) != '/')
	    name = "/" + name;

	Class currentClass = ownerClass==null
	?(ownerClass=loadClass("unnamed.bV"))
	:ownerClass;
	InputStream inputStream = currentClass.getResourceAsStream(name);

	// Load it into memory
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	byte read[] = new byte[1024];
	int l;
	try
	{
	    // Reads in 1024-byte chunks until read returns -1; a read of 0 writes nothing and loops
	    // again.
	    do
	    {
		l = inputStream.read(read);
		if (l > 0)
		    buffer.write(read, 0, l);
	    } while (l != -1);
	    inputStream.close();
	}
	catch (IOException e)
	{
	    throw new RuntimeException
		("Error loading image \"name\": " + e);
	}

	return Toolkit.getDefaultToolkit().createImage(buffer.toByteArray());
    }	



    public static final String clipText(String text, Graphics g, int width)
    {
	return clipTextToWidth(text, g.getFont(), ((Graphics2D)g).getFontRenderContext(), width);
    }



    /**
     * Returns text unchanged if it fits. Otherwise length shrinks until the first length-1
     * characters plus the message-7 wrapper fit, stopping at 1. If "abcdef" is too wide but "abc"
     * fits, length stops at 4 and "abc" is wrapped.
     */
    public static final String clipTextToWidth
    (String text, Font font, FontRenderContext context, int width)
    {
	if (font.getStringBounds(text, context).getWidth() <= width)
	    return text;

	double ellipsisWidth = font.getStringBounds
	    (Messages.formatObject(7, ""), context).getWidth();

	int length = text.length();
	while (length > 1)
	{
	    if (font.getStringBounds(text, 0, length - 1, context).getWidth() + ellipsisWidth
		<= width)
	    {
		break;
	    }
	    length--;
	}
	return Messages.formatObject(7, text.substring(0, length - 1));

    }



    public static final void showHelp(String section)
    {
	// When PlatformServices is not available, the constructor from setHelpClass is used, or
	// Messages.showDocument2 on "help/" plus the section when none is set.
	if (PlatformServices.isAvailable())
	{
	    try
	    {
		URL url = new URL(Messages.getString(15) + section);
		PlatformServices.isUrlAllowed(url);
	    }
	    catch (MalformedURLException e)
	    {
		throw new RuntimeException("Bogus URL " + section + "?");
	    }
	}
	else
	{
	    if (helpConstructor == null)
		Messages.showDocument2("help/" + section, "Help");
	    else
	    {
		try
		{
		    helpConstructor.newInstance(new Object[] { section });
		}
		catch (Exception e)
		{
		    throw new RuntimeException(e.toString());
		}
	    }
	}
    }



    public static final void setHelpClass(Class helpClass)
    {
	// Can be set only once, and a second call throws. The class needs a public constructor taking
	// one String, which showHelp calls with the section name.
	if (helpConstructor != null)
	    throw new RuntimeException();
	try
	{
	    Class c = stringClass==null
	    ?(stringClass=loadClass("java.lang.String"))
	    :stringClass;
	    helpConstructor = helpClass.getConstructor(c);
	}
	catch (NoSuchMethodException e)
	{
	    throw new RuntimeException(e.toString());
	}
    }



    public static final Class loadClass(String name)
    {
	try
	{
	    // A missing class becomes NoClassDefFoundError, an Error, so callers need no
	    // checked-exception handling.
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
