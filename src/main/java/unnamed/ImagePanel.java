/*
 * Draws one image centred in the component, either at a fixed size given by width and height or,
 * when width is -1, stretched to fill the area inside the insets. In stretch mode paint keeps a
 * scaled copy in scaledImage and rebuilds it with bicubic interpolation whenever the inner size
 * differs from the copy; otherwise scaledImage is the source itself. imageUpdate and onEvent bring
 * in new image data, and imageUpdate drops the scaled copy so the next paint scales again.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A panel on which a single image is drawn, and optionally resized.
 */
public final class ImagePanel extends JComponent implements Listener {
	public Image image;
	private Image scaledImage = null;
	/**
	 * A width of -1 selects stretch mode; any other value, with height, is the fixed size reported
	 * to layout.
	 */
	public int width, height;

	public ImagePanel(Image image) {
		this(image, -1, -1);
	}

	public ImagePanel(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public ImagePanel(Image image, int width, int height) {
		if (image != null) loadImage(image);
		this.width = width;
		this.height = height;
	}

	/**
	 * The URL image is not waited for; its pixels arrive later through imageUpdate.
	 */
	public ImagePanel(URL url, int width, int height) {
		this.width = width;
		this.height = height;
		scaledImage = Toolkit.getDefaultToolkit().getImage(url);
		image = scaledImage; 
	}

	public final void setImageSized(Image image, int width, int height) {
		this.width = width;
		this.height = height;
		loadImage(image);
	}

	/**
	 * Blocks until the image is loaded; an interrupt ends the wait early and the image is used as
	 * it stands.
	 */
	public final void loadImage(Image image) {
		MediaTracker trax = new MediaTracker(this);
		trax.addImage(image, 0);
		try {
			trax.waitForAll();
		} catch (InterruptedException e) {
		}
		this.image = image;
		scaledImage = image;
		repaint();
	}

	public final void paint(Graphics g) {
		if (image == null) return;
		Dimension d = getSize();
		Insets insets = getInsets();
		d.width -= insets.left + insets.right;
		d.height -= insets.top + insets.bottom;
		if (width == -1 &&
			(scaledImage == null ||
			 d.width != scaledImage.getWidth(null) ||
			 d.height != scaledImage.getHeight(null))) {
			// Only a copy made here is flushed, never the source image.
			if (scaledImage != null && scaledImage != image) { 
				scaledImage.flush();
			}
			if (d.width == image.getWidth(null) &&
				d.height == image.getHeight(null)) 
			{
				scaledImage = image;
			} else {
				scaledImage = createImage(d.width, d.height);
				Graphics2D smallG = (Graphics2D) scaledImage.getGraphics();
				smallG.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				smallG.drawImage(image, 0, 0, d.width, d.height, this);
			}
		}
		if (scaledImage != null) {
			// Centred inside the insets: an inner area of 200 by 300 with a 141 by 200 image gives
			// offsets of 29 and 50.
			g.drawImage(
				scaledImage, 
				insets.left + (d.width - scaledImage.getWidth(this)) / 2, 
				insets.top + (d.height - scaledImage.getHeight(this)) / 2,
				this);
		}
	}

	public final Dimension getMinimumSize() {
		Insets insets = getInsets();
		// Stretch mode asks for no space beyond the insets, leaving the size to the layout.
		if (width == -1) {
			return new Dimension(
					insets.left + insets.right, insets.top + insets.bottom);
		}
		return new Dimension(
			insets.left + width + insets.right, 
			insets.top + height + insets.bottom);
	}

	public final Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public final boolean imageUpdate(
			Image img, int flags, int x, int y, int w, int h) 
	{
		// Only scaledImage and the source image are tracked; false for any other image stops its
		// updates.
		if (img == scaledImage || img == image) {
			if ((flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
				SwingUtilities.invokeLater(new Runnable() {
						private final ImagePanel panel;
						{
							panel = ImagePanel.this;
						}
					
						public final void run() {
							panel.scaledImage = null;
						}
					});
				return false;
			}
			if (img != scaledImage) {
				// More of the source has arrived, so the scaled copy is dropped on the event
				// thread and the next stretch-mode paint scales again.
				SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							if (scaledImage != image) {
								if (scaledImage != null) scaledImage.flush();
								scaledImage = null;
							}
							repaint();
						}
					});
				return (flags & ImageObserver.ALLBITS) == 0;
			}
			repaint();
			return (flags & ImageObserver.ALLBITS) == 0;
		}
		return false;
	}
	
	/**
	 * Expects the event's extra to be an Image; loadImage blocks until it is ready.
	 */
	public final void onEvent(CacheKey key) {
		loadImage((Image) key.extra);
	}
}
