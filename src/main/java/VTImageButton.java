import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyVetoException;
import java.net.URL;

/**
 * A push button showing an image (the VCR, pin and arrow buttons). A disabled button shows a
 * greyed copy of its image. An image that cannot be loaded is replaced by Util's default image.
 */
public class VTImageButton extends VTButtonBase
{
	private static final int DEFAULT_SIZE = 16;

	private Image m_image;
	private Image m_disabledImage;

	public VTImageButton()
	{
		super();
	}

	public void setImage(Image image)
	{
		m_image = image;
		// The grey copy belongs to the old image; it is made again on the next disabled paint.
		m_disabledImage = null;
		invalidate();
		repaint();
	}

	public void setImageURL(URL url) throws PropertyVetoException
	{
		Image image = null;
		if (url != null)
		{
			image = Toolkit.getDefaultToolkit().getImage(url);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			try
			{
				// Waiting gives the size before layout; when interrupted, the image is used as far
				// as it loaded.
				tracker.waitForID(0);
			}
			catch (InterruptedException e)
			{
			}
			if (tracker.isErrorAny())
			{
				Debug.out.println("VTImageButton: cannot load " + url);
				image = null;
			}
		}
		if (image == null)
			image = Util.loadDefaultImage();
		setImage(image);
	}

	protected Dimension getContentSize()
	{
		if (m_image == null)
			return new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);
		int w = m_image.getWidth(this);
		int h = m_image.getHeight(this);
		// A size of -1 or 0 while loading counts as DEFAULT_SIZE, 16.
		return new Dimension(w > 0 ? w : DEFAULT_SIZE, h > 0 ? h : DEFAULT_SIZE);
	}

	protected void paintContent(Graphics g, int x, int y, int w, int h)
	{
		Image image = m_image;
		if (image == null)
			return;
		if (!isEnabled())
		{
			if (m_disabledImage == null)
				m_disabledImage = createImage(new FilteredImageSource(image.getSource(), new GreyFilter()));
			if (m_disabledImage != null)
				image = m_disabledImage;
		}
		Dimension d = getContentSize();
		// Centred; an image larger than the area gets a negative offset and is cut on both sides.
		g.drawImage(image, x + (w - d.width) / 2, y + (h - d.height) / 2, this);
	}

	/**
	 * The image size becomes known late for images still loading; the layout is redone then.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
		// imageUpdate runs on an image loading thread, so the layout is redone later on the AWT
		// thread.
		if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0 && img == m_image)
		{
			java.awt.EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					invalidate();
					if (getParent() != null)
						getParent().validate();
				}
			});
		}
		return super.imageUpdate(img, flags, x, y, w, h);
	}

	/**
	 * Makes a light grey copy of an image for the disabled state.
	 */
	static class GreyFilter extends RGBImageFilter
	{
		GreyFilter()
		{
			// filterRGB ignores x and y, so the palette of an indexed image may be filtered
			// instead of each pixel.
			canFilterIndexColorModel = true;
		}

		public int filterRGB(int x, int y, int rgb)
		{
			int alpha = rgb & 0xff000000;
			int r = (rgb >> 16) & 0xff;
			int g = (rgb >> 8) & 0xff;
			int b = rgb & 0xff;
			// Weighted brightness, then halved and raised by 128: pure red gives 76, then 166;
			// results lie from 128 to 255.
			int grey = (r * 30 + g * 59 + b * 11) / 100;
			grey = 128 + grey / 2;	// lighter
			if (grey > 255)
				grey = 255;
			return alpha | (grey << 16) | (grey << 8) | grey;
		}
	}
}
