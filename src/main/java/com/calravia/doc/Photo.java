/*
 * Describes one image stored in its own directory: a file named "original", plus thumbnail and
 * preview files, along with the width and height given at construction. Publishing copies the
 * original file's bytes into the archive under the directory's name. The nested View records how a
 * photo fills a rectangular field (size, offset, orientation and zoom) and turns them into an
 * AffineTransform from photo to view coordinates. That transform is computed lazily and cached
 * until a setter clears it, and setSize must be called before the transform or offset can be read.
 */
package com.calravia.doc;

import com.calravia.image.CachedIIOImage;
import com.calravia.image.CachedThumbnailImage;
import com.calravia.image.Orientation;
import com.calravia.io.IOUtils;
import com.calravia.publish.Publishable;
import com.calravia.publish.PublishingListener;
import com.calravia.util.Archive;
import com.calravia.util.URIs;
import com.calravia.util.Utils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class Photo implements Publishable {
	
	private final File base;
	private final File original;
	private final File thumbnail;
	private final File multires;
	private final int width;
	private final int height;
	
	private final Set<PublishingListener> publishingListeners = new HashSet<>();
	
	/**
	 * preview and thumbnail are file names inside base; width and height are stored as given, not
	 * read from any file.
	 */
	public Photo(final File base, final String preview, final String thumbnail, final int width, final int height) {
		this.base = base;
		this.original = new File(base, "original");
		this.thumbnail = new File(base, thumbnail);
		this.multires = new File(base, preview);
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void addPublishingListener(final PublishingListener listener) {
		// Null is ignored, and a step is registered only when the listener is new, so adding it
		// twice counts one step.
		if((listener != null) && publishingListeners.add(listener)) {
			listener.registerPublishingSteps(1);
		}
	}
	
	@Override
	public void removePublishingListener(final PublishingListener listener) {
		if(publishingListeners.remove(listener)) {
			listener.unregisterPublishingSteps(1);
		}
	}
	
	@Override
	public PublishingListener[] getPublishingListeners() {
		return publishingListeners.toArray(new PublishingListener[0]);
	}
	
	@Override
	public void publishTo(final Archive archive) throws IOException {
		// The archive entry is named after the base directory, and the stream is closed even if
		// the copy fails.
		final OutputStream out = archive.addFile(getName());
		try {
			IOUtils.copy(original, out);
		} finally {
			out.close();
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	@Override
	public String getName() {
		return base.getName();
	}
	
	public URI getBaseURI() {
		return URIs.toURI(base);
	}
	
	public URI getPreviewURI() {
		return URIs.toURI(multires);
	}
	
	public URI getThumbnailURI() {
		return URIs.toURI(thumbnail);
	}
	
	/**
	 * Decodes the thumbnail file, not the original, so getThumbnail scales from that smaller
	 * source.
	 */
	private RenderedImage getImage() {
		return new CachedIIOImage(thumbnail);
	}
	
	public RenderedImage getThumbnail(final int width, final int height) {
		return new CachedThumbnailImage(getImage(), width, height);
	}
	
	public static class View {
		
		/** The width of the photo view. */
		private double width;
		
		/** The height of the photo view. */
		private double height;
		
		/** The photo being viewed. */
		private Photo target;
		
		/** The x offset of the photo view, in px. */
		private double x_offset;
		
		/** The y offset of the photo view, in px. */
		private double y_offset;
		
		/** The orientation of the photo view. */
		private Orientation orientation;
		
		/** The relative scale of the photo view. */
		private double scale;
		
		/** The affine transform that maps target photo coordinates onto view coordinates. */
		private AffineTransform transform;
		
		/**
		 * Starts with no photo, zero offsets, a default Orientation and scale 1; width and height
		 * stay 0 until setSize.
		 */
		public View() {
			setPhoto(null);
		}
		
		public View(final Photo target, final double x_offset, final double y_offset, final Orientation orientation, final double scale) {
			this.target = target;
			this.x_offset = x_offset;
			this.y_offset = y_offset;
			this.orientation = orientation;
			this.scale = scale;
		}
		
		/**
		 * Shares the source's photo and Orientation objects; the cached transform is not copied
		 * but rebuilt on demand.
		 */
		public View(final View view) {
			this(view.target, view.x_offset, view.y_offset, view.orientation, view.scale);
			this.width = view.width;
			this.height = view.height;
		}
		
		private void invalidate() {
			transform = null;
		}
		
		/**
		 * Size is checked before the photo, so even a view with no photo throws until setSize is
		 * called; with no photo the transform stays null.
		 */
		private void validate() {
			if((width == 0.0) || (height == 0.0)) {
				throw new IllegalStateException("cannot calculate transform before size has been set");
			}
			
			if(target == null) {
				return;
			}
			
			if(transform != null) {
				return;
			}
			
			final int target_width = target.getWidth();
			final int target_height = target.getHeight();
			
			double view_width = width;
			double view_height = height;
			
			transform = new AffineTransform();
			// Moves the origin to the view centre, so orientation turns and flips happen about the
			// middle of the field.
			transform.translate(width / 2.0, height / 2.0);
			transform.concatenate(orientation.getTransform());
			
			final double view_size[] = new double[] {view_width, view_height};
			// deltaTransform ignores the translation and carries the view size into the oriented
			// frame; abs undoes sign flips, so under a quarter turn a 400 by 300 view becomes 300
			// by 400.
			transform.deltaTransform(view_size, 0, view_size, 0, 1);
			view_width = Math.abs(view_size[0]);
			view_height = Math.abs(view_size[1]);
			
			final double hfit_scale = view_width / target_width;
			final double vfit_scale = view_height / target_height;
			// Taking the larger ratio makes the photo cover the view in both directions: a 400 by
			// 300 view of an 800 by 400 photo gives 0.5 and 0.75, so 0.75 at scale 1.
			final double full_scale = scale * Math.max(hfit_scale, vfit_scale);
			transform.scale(full_scale, full_scale);
			
			// Converts the view size to photo pixels: 400 / 0.75 = 533.33 and 300 / 0.75 = 400.
			view_width /= full_scale;
			view_height /= full_scale;
			
			transform.translate(-target_width / 2.0, -target_height / 2.0);
			
			// Offsets are kept within the photo's spare margin, so the view never leaves the
			// photo: in the example x stays within ±133.33 and y is forced to 0. The clamped value
			// is written back, so the getters return it.
			final double x_off_max = (target_width - view_width) / 2.0;
			final double y_off_max = (target_height - view_height) / 2.0;
			x_offset = Utils.clamp(x_offset, -x_off_max, x_off_max);
			y_offset = Utils.clamp(y_offset, -y_off_max, y_off_max);
			
			transform.translate(-x_offset, -y_offset);
		}
		
		/**
		 * Both sizes must be positive; any size change drops the cached transform.
		 */
		public void setSize(final double width, final double height) {
			if((width <= 0.0) || (height <= 0.0)) {
				throw new IllegalArgumentException("width and height must be greater than zero");
			}
			
			this.width = width;
			this.height = height;
			
			invalidate();
		}
		
		public Photo getPhoto() {
			return target;
		}
		
		/**
		 * Changing the photo resets offsets, orientation and scale, so framing meant for the old
		 * photo is not carried over.
		 */
		public void setPhoto(final Photo target) {
			this.target = target;
			this.x_offset = 0.0;
			this.y_offset = 0.0;
			this.orientation = new Orientation();
			this.scale = 1.0;
			
			invalidate();
		}
		
		/**
		 * Unlike getXOffset and getYOffset, this throws if setSize has not been called.
		 */
		public Point2D getOffset() {
			validate();
			return new Point2D.Double(x_offset, y_offset);
		}
		
		public void setOffset(final Point2D offset) {
			setOffset(offset.getX(), offset.getY());
		}
		
		public void setOffset(final double x_offset, final double y_offset) {
			this.x_offset = x_offset;
			this.y_offset = y_offset;
			
			invalidate();
		}
		
		public double getXOffset() {
			// Before setSize, width is 0 and the raw, unclamped offset is returned instead of
			// throwing; setSize sets both sizes, so checking width alone is enough.
			if(width != 0.0) {
				validate();
			}
			return x_offset;
		}
		
		public void setXOffset(final double x_offset) {
			this.x_offset = x_offset;
			
			invalidate();
		}
		
		public double getYOffset() {
			if(width != 0.0) {
				validate();
			}
			return y_offset;
		}
		
		public void setYOffset(final double y_offset) {
			this.y_offset = y_offset;
			
			invalidate();
		}
		
		public Orientation getOrientation() {
			return orientation;
		}
		
		public void setOrientation(final Orientation orientation) {
			this.orientation = orientation;
			
			invalidate();
		}
		
		public double getScale() {
			return scale;
		}
		
		public void setScale(final double scale) {
			// A scale below 1 would leave part of the view uncovered by the fit chosen in
			// validate.
			if(scale < 1.0) {
				throw new IllegalArgumentException("scale must be no less than 1.0");
			}
			
			this.scale = scale;
			
			invalidate();
		}
		
		/**
		 * Returns the cached object itself, or null with no photo; changing it changes the cached
		 * transform until the next invalidation.
		 */
		public AffineTransform getTransform() {
			validate();
			return transform;
		}
		
	}
	
}
