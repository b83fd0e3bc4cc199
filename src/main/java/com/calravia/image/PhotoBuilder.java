/*
 * Imports an image from a URL into a new directory as a tiled multi-resolution photo on a
 * SwingWorker thread. It reads the file fully into memory, saves a copy as 'original', converts
 * the pixels to 8-bit sRGB and builds a pyramid of views. Each view but the last is written as a
 * tiled JPEG-compressed TIFF and the last as a PNG thumbnail, and all are listed in an SVG 1.2
 * document. Reads and writes report through one shared progress model to the worker's progress,
 * and on any failure after the directory is made it is deleted.
 */
package com.calravia.image;

import com.calravia.concurrent.RFuture;
import com.calravia.doc.Photo;
import com.calravia.io.IOUtils;
import com.calravia.svg.SVG12Utils;
import com.calravia.util.URIs;
import com.calravia.xml.XLink;
import com.calravia.xml.XMLUtils;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventListener;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.BorderExtender;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.TileCache;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PhotoBuilder extends SwingWorker<Photo, Void> implements RFuture<Photo, IOException>
{
	/**
	 * Limit on width times height, 41943040 pixels; times three it also caps the file size read
	 * into memory.
	 */
	public static final int MAX_IMAGE_PIXELS = 10240 * 4096;
	/**
	 * 150 MiB, i.e. 157286400 bytes of tiles.
	 */
	public static final int TILE_CACHE_CAPACITY = 150 * 1024 * 1024;
	public static final int TILE_SIZE = 128;

	public static final String THUMBNAIL_FORMAT = "png";
	public static final String PYRAMID_LEVEL_FORMAT = "tiff";
	
	public static final String PYRAMID_COMPRESSION_TYPE = "JPEG";
	public static final float PYRAMID_COMPRESSION_QUALITY = 0.80f;

	public static final String ORIGINAL_FILENAME = "original";
	public static final String THUMBNAIL_FILENAME = "thumbnail.png";
	public static final String PYRAMID_FILENAME = "multires.svg";
	public static final String PYRAMID_LEVEL_TEMPLATE = "level%d." + PYRAMID_LEVEL_FORMAT;
	
	/**
	 * 8-bit opaque sRGB; each image is converted to this model before the pyramid is built.
	 */
	private static final ColorModel CACHE_COLOR_MODEL = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
	
	private final URL source;
	private final File dest, original, thumbnail, multires;
	
	private final EventListener[] listeners;
	private final RenderingHints hints;
	
	public PhotoBuilder(URL source, File dest)
	{
		this.source = source;
		this.dest = dest;
		 // All three output files lie inside dest.
		 original = new File(dest, ORIGINAL_FILENAME);
		thumbnail = new File(dest, THUMBNAIL_FILENAME);
		multires = new File(dest, PYRAMID_FILENAME);

		// One listener array is shared by every read and write, so they all drive one progress
		// model.
		this.listeners = this.createListeners();
		this.hints = this.createRenderingHints();
	}	

	public PhotoBuilder(File file, File dest)
	{
		this(URIs.toURL(file), dest);
	}	

	
	private EventListener[] createListeners()
	{
		final BoundedRangeModel progress = new DefaultBoundedRangeModel();
		progress.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// DefaultBoundedRangeModel's default range is 0 to 100, matching the range
				// setProgress accepts.
				setProgress(progress.getValue());
			}			
		});		
		
		return new EventListener[] {
			new PyramidProgressAdapter(progress)
		};
	}
	
	private RenderingHints createRenderingHints()
	{
		// create rendering hints
		RenderingHints hints = new RenderingHints(null);

		// set image layout
		ImageLayout layout = new ImageLayout();
		// 128-pixel tiles match the tiling the TIFF writer is given in getPyramidImageWriteParam.
		layout.setTileWidth(TILE_SIZE);
		layout.setTileHeight(TILE_SIZE);
		hints.put(JAI.KEY_IMAGE_LAYOUT, layout);
		
		// set tile cache
		TileCache tc = new SinglePassTileCache();
		tc.setMemoryCapacity(TILE_CACHE_CAPACITY);
		hints.put(JAI.KEY_TILE_CACHE, tc);
			
		// set border extender
		hints.put(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_COPY));
		
		return hints;
	}
	
	private ImageWriteParam getPyramidImageWriteParam(ImageWriter writer)
	{
		ImageWriteParam param = writer.getDefaultWriteParam();

		// set tile layout
		param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
		// Grid offset 0,0 starts the tiles at the image's top-left corner.
		param.setTiling(TILE_SIZE, TILE_SIZE, 0, 0);
		
		// set compression level
		if (PYRAMID_COMPRESSION_TYPE == null)
		{
			param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
		} 
		else
		{				
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(PYRAMID_COMPRESSION_TYPE);
			// Quality runs from 0 to 1, with higher values keeping more detail.
			param.setCompressionQuality(PYRAMID_COMPRESSION_QUALITY);
		}
		
		return param;		
	}	
	
	private Document createPyramidDocument(int width, int height, String[] hrefs)
	{
		// create image document
		String svgVersion = "1.2";
		String svgX = "0";
		String svgY = "0";
		String svgWidth = Integer.toString(width);
		String svgHeight = Integer.toString(height);
		// The viewBox matches the full pixel size, e.g. 4000 by 3000 gives '0 0 4000 3000', so one
		// user unit is one pixel.
		String svgViewbox = String.format("%d %d %d %d", 0, 0, width, height);
		Document doc = XMLUtils.createDocument();		
		
		// create svg element
		Element svgRoot = SVG12Utils.createSVGElement(doc, svgVersion, svgX, svgY, svgWidth, svgHeight, svgViewbox);
		doc.appendChild(svgRoot);
		XLink.setNamespace(svgRoot);
		
		// add base image
		Element multiImage = SVG12Utils.createPyramidElement(doc, svgX, svgY, svgWidth, svgHeight, hrefs);
		svgRoot.appendChild(multiImage);

		return doc;		
	}
	
	private RenderedImage readAndCopyImage() throws IOException
	{
		URLConnection conn = source.openConnection();
			
		// read image's content-length
		int contentLength = conn.getContentLength();
		// getContentLength gives -1 when the length is unknown; the whole file goes into one array
		// of this size.
		if (contentLength < 0)
			throw new IOException("input must have known content-length");
		// The cap is 125829120 bytes, three bytes per pixel at the largest allowed size.
		if (contentLength > MAX_IMAGE_PIXELS*3)
			throw new OutOfMemoryError("image file too big");
			 
		// open input stream for the image	
		InputStream is = conn.getInputStream();
				
		try
		{
			// read initial image data from stream
			byte[] data = new byte[contentLength];
			// Only the first 128 KiB, or the whole file if smaller, is read so a reader can be
			// chosen from the header; one read may return fewer bytes.
			int pos = is.read(data, 0, Math.min(128 * 1024, contentLength));
			
			// open data byte array with ImageIO
			ImageInputStream iis = new ByteArrayImageInputStream(data);
			// The image stream wraps the same array, so bytes filled in later are visible to the
			// reader.
			ImageReader reader = ImageUtils.getImageReader(iis);
		
			try
			{
				// continue to read rest of image data from stream
				int remaining = data.length - pos;
				// e.g. a 500 KiB file whose first read returned 128 KiB has the remaining 372 KiB
				// filled here.
				if (remaining > 0)
					IOUtils.readFully(is, data, pos, remaining);
				
				// write data array to destination file
				IOUtils.write(data, original);
				
				// set input
				reader.setInput(iis, false/*seek forward only*/, true/*ignore metadata*/);
				
				// check image size is ok
				int width = reader.getWidth(0), height = reader.getHeight(0);
				// The long cast keeps the product from overflowing int, e.g. 50000 by 50000 is 2.5
				// billion.
				if ((long) width*height > MAX_IMAGE_PIXELS)
					throw new OutOfMemoryError("image too big");
								
				// read image data as a rendered image
				return ImageUtils.readAsRenderedImage(reader, null, 0, listeners, null, null);
			}
			finally
			{
				reader.dispose();				
			}
		}
		finally
		{
			is.close();
		}	
	}	
	
	@Override
	protected Photo doInBackground() throws IOException
	{
		Photo photo = null;		
		// mkdirs returns false if dest already exists, so each import needs a new directory; this
		// check sits outside the try, so an existing directory is not deleted.
		if (!dest.mkdirs())
			throw new IOException("Could not create photo directory");
					
		try
		{
			// import image to be tiled
			RenderedImage image = this.readAndCopyImage();
			
			// image dimensions
			int width = image.getWidth(), height = image.getHeight();

			
			// convert colour model to sRGB
			ColorModel src_cm = image.getColorModel();

			// Images with alpha or a non-ICC colour space are rejected before conversion to the
			// opaque sRGB cache model.
			if (!(src_cm.getColorSpace() instanceof ICC_ColorSpace))
				throw new UnsupportedOperationException("cannot import image with non-icc colour profile");
			 
			if (src_cm.hasAlpha())
				throw new UnsupportedOperationException("cannot import image containing transparency");				 

			image = ImageUtils.colourConvert(image, CACHE_COLOR_MODEL, hints);
			
			// create lower-resolution pyramid views
			RenderedImage[] pyramid = ImageUtils.createPyramid(image, TILE_SIZE, TILE_SIZE, hints);
			
			// generate filenames for pyramid views and thumbnail
			int levels = pyramid.length;
			// The last pyramid view becomes the thumbnail and the others get numbered TIFF names,
			// e.g. four views give level0.tiff, level1.tiff, level2.tiff and thumbnail.png; at
			// least one view is needed.
			String[] names = new String[levels];
			for (int i = 0; i < levels-1; i++)
			{
				names[i] = String.format(PYRAMID_LEVEL_TEMPLATE, i);
			}
			names[levels-1] = thumbnail.getName();

			
			// write pyramid
			ImageWriter writer = ImageUtils.getImageWriterByFormatName(PYRAMID_LEVEL_FORMAT);
			try
			{
				ImageWriteParam param = this.getPyramidImageWriteParam(writer);
				for (int i = 0; i < levels-1; i++)
				{
					File file = new File(dest, names[i]);										
					ImageUtils.write(writer, pyramid[i], file, listeners, null, param);
					// reset returns the writer to its initial state so it can write the next level
					// to a new file.
					writer.reset();
				}
			} finally
			{
				writer.dispose();
			}		
			
			// write thumbnail image		
			ImageUtils.write(pyramid[levels-1], thumbnail, THUMBNAIL_FORMAT, listeners, null, null);

			
			// construct image pyramid document
			Document doc = this.createPyramidDocument(width, height, names);
			
			
			// write xml document
			XMLUtils.save(doc, multires);			
			

			// return pyramid object
			photo = new Photo(dest, multires.getName(), thumbnail.getName(), width, height);
		} finally
		{
			// photo is set only after every file is written, so any exception or error above,
			// including the size checks, deletes the partly built directory.
			if (photo==null)
				IOUtils.delete(dest);
		}		
		
		return photo;
	}
}
