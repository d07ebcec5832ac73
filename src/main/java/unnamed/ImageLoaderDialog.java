/*
 * Lets the user pick an image file and turns it into an avatar of exactly 141 by 200 pixels and at
 * most 7168 bytes. A file chooser embedded in the frame passes the chosen file to loadImage and
 * disposes the frame on cancel. A file that already meets the limits is sent unchanged; anything
 * else goes through the optional ImageEncoder, loaded by reflection when the class loads, and the
 * result is shown in an ImagePreviewDialog for confirmation.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public final class ImageLoaderDialog extends AppFrame {
	private final AppFrame owner;
	private final ClientSession context;
	private static ImageEncoder imageScaler;
	
	static {
		// Any failure to load or instantiate the encoder leaves imageScaler null, which limits the
		// filter to JPEG files and makes every image that misses the limits an error.
		try {
			imageScaler =
				(ImageEncoder) Class.forName("unnamed.ImageEncoder").newInstance();
		} catch (Exception e) {
			imageScaler = null;
		}
	}
	
	public ImageLoaderDialog(AppFrame parent, ClientSession context) {
		super(Messages.getString(673), parent);
		this.owner = parent;
		this.context = context;
		
		setContentPane(new JPanel(new BorderLayout()));
		getContentPane().add(
		    "North", 
		    new WrappedTextArea(
			    Messages.formatArgs(
				    imageScaler == null ? 682 : 672, 
					new Object[] {
						new Integer(141),
						new Integer(200)
					}),
			    30));
		JFileChooser chooser = new JFileChooser() {
		    {
		        setDialogType(JFileChooser.OPEN_DIALOG);
		        setFileFilter(new FileFilter() {
					// Suffixes are matched case-sensitively, so a file ending in .JPG is not
					// listed.
					public final boolean accept(File file) {
						if (file == null) return false;
						return file.isDirectory() ||
							file.toString().endsWith(".jpg") ||
							file.toString().endsWith(".jpeg") ||
							(getImageScaler() != null && 
							 	(file.toString().endsWith(".gif") ||
							 	 file.toString().endsWith(".png")));
					}
					
					public final String getDescription() {
						return Messages.getString(getImageScaler() == null ? 
								695 : 693);
					}
				});	
		        setCurrentDirectory(new File(System.getProperty("user.home")));
		    }
		    
		    public final void approveSelection() {
		        ImageLoaderDialog.this.loadImage(getSelectedFile());
		    }
		    
		    public final void cancelSelection() {
		        ImageLoaderDialog.this.dispose();                    
		    }
		};
		getContentPane().add(chooser);		        
		packRelativeTo(parent);

        setVisible(true);
	}
	
	/**
	 * Load an image into the app.
	 * @param file The image file.
	 */
	public final void loadImage(File file) {
		System.setProperty("user.dir", file.getParentFile().toString());
		// Read in all bytes in the file
		byte[] avatar = new byte[(int) file.length()];
		// The buffer is sized from file.length() and filled by one read call; avatarLen is the
		// count that call returned, and only that many bytes are decoded and sent.
		int avatarLen = -1;
		try {
		    FileInputStream fin;
			avatarLen = (fin = new FileInputStream(file)).read(avatar);
			fin.close();
			Image image = getToolkit().createImage(avatar, 0, avatarLen);
			MediaTracker trax = new MediaTracker(this);
			trax.addImage(image, 0);
			// Blocks until the image is decoded, so the width and height checked next are real
			// values.
			trax.waitForAll();
			if (image.getWidth(null) == 141 &&
					image.getHeight(null) == 200 &&
					avatarLen <= 7168) {
				// Avatar is ready to go as is.
				context.sendBytes(context.getSelf().name, avatar, avatarLen);
				new MessageDialog3(
					Messages.getString(399), 
					Messages.getString(674),
					JOptionPane.INFORMATION_MESSAGE, 
					owner);
			} else {				
				// Thrown to reach the generic catch below, which reports the required 141 by 200
				// size.
				if (imageScaler == null) {
					throw new Exception();
				}
				try {
					// We have to scale.
					avatar = imageScaler.scaleToJpeg(
									image,
									141,
									200,
									7168);
					// Ok.  Got it.  Now doublecheck with the user.
					new ImagePreviewDialog(owner, context, avatar);
				} catch (Exception e) {
					// A scaling failure reports the file and the exception, then still falls
					// through to dispose.
					new MessageDialog3(
							Messages.formatArgs(676, new Object[] {
									file, e
							}));
				}
			}
		} catch (IOException e) {
			new MessageDialog3(
					Messages.formatArgs(694, new Object[] {
							e, file
					}),
					owner);
		} catch (Exception e) {
			new MessageDialog3(
					Messages.formatArgs(692, new Object[] {
							file,
							new Integer(141), 
							new Integer(200)
					}),
					owner);
		}
		// Runs after success and after every handled failure, closing the chooser frame.
		dispose();
	}
	
	/**
	 * Get an object which can rescale images.
	 * @return An image scaler, or null if none can be found.
	 */
	public static final ImageEncoder getImageScaler() {
	    return imageScaler;
	}
}
