package com.calravia.image;

import com.calravia.io.IOUtils;
import com.calravia.util.PlatformUtils;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.event.IIOWriteWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.TileCache;
import javax.media.jai.operator.BandMergeDescriptor;
import javax.media.jai.operator.BandSelectDescriptor;
import javax.media.jai.operator.ColorConvertDescriptor;
import javax.media.jai.operator.CompositeDescriptor;
import javax.media.jai.operator.ConstantDescriptor;
import javax.media.jai.operator.FilteredSubsampleDescriptor;
import javax.media.jai.operator.FormatDescriptor;

/**
 * Utility methods for performing operations on images.
 * <p> Provides methods for image I/O, colour model handling, alpha channel
 * handling, colour conversion and subsampling.
 *
 */
public final class ImageUtils {

	/**
	 * Default tile cache capacity (64Mb).
	 * @see JAI#getTileCache
	 * @see TileCache#setMemoryCapacity
	 */
	public static final int DEFAULT_TILECACHE_CAPACITY = 64 * 1024 * 1024;

	static {
		// set the tile cache capacity of the default JAI instance
		JAI.getDefaultInstance().getTileCache().setMemoryCapacity(DEFAULT_TILECACHE_CAPACITY);
	}

    private ImageUtils() {
        // prevent instantiation
    }

	/**
	 * Combines two RenderingHints instances into one, leaving the originals
	 * unchanged.
	 * Always returns a new RenderingHints instance.
	 * <p> This method should always be used when modifying the RenderingHints
	 * instance passed by the caller to an operation.
	 * @param hints  the RenderingHints passed by the caller (may be null)
	 * @param overrides  the RenderingHints hints that are to override values
	 *   in <code>hints</code> (may be null)
	 * @return the combined RenderingHints instance
	 */
	public static RenderingHints mergeHints(RenderingHints hints,
	  RenderingHints overrides)
	{
		// A null hints is replaced by an empty instance, so the result is always new and may be
		// modified freely.
		if (hints == null) {
        	hints = new RenderingHints(null);
		} else {
			// clone instance to avoid modifying original
			hints = (RenderingHints) hints.clone();
		}
		if (overrides != null) {
			// add replaces existing keys, so values in overrides win over those in hints.
			hints.add(overrides);
		}
		return hints;
	}

	/**
	 * Adds a new hint to a RenderingHints instance, leaving the original
	 * unchanged.
	 * Always returns a new RenderingHints instance.
	 * <p> This method should always be used when adding entries to the
	 * RenderingHints instance passed by the caller to an operation.
	 * @param hints   the RenderingHints passed by the caller (may be null)
	 * @param key   the hint to add or update in <code>hints</code>
	 * @param value   value by which <code>key</code> is to be mapped in
	 *   <code>hints</code>
	 * @return the combined RenderingHints instance
	 */
	public static RenderingHints mergeHints(RenderingHints hints,
	  RenderingHints.Key key, Object value)
	{
		// Either branch yields an instance that can be modified without touching hints; an
		// existing mapping for key is replaced.
		if (hints == null) {
        	hints = new RenderingHints(key, value);
		} else {
			// clone instance to avoid modifying original
			hints = (RenderingHints) hints.clone();
			hints.put(key, value);
		}
		return hints;
	}

	/**
	 * Returns the Interpolation instance for the given rendering hints, or
	 * null if none is set.
	 * This method supports a subset of the available AWT interpolation values,
	 * namely nearest-neighbour, bilinear and bicubic; any other value yields
	 * null.
	 * @param hints the rendering hints (may be null)
	 * @return the Interpolation instance given by the hints, or null
	 */
	public static Interpolation getInterpolation(RenderingHints hints) {
		Object intAWT, intJAI;

		// A JAI interpolation object takes precedence over the AWT hint. AWT values are compared
		// by identity, which holds because they are shared constants.
		if (hints == null) {
			return null;

		} else if ((intJAI = hints.get(JAI.KEY_INTERPOLATION)) != null) {
			return (Interpolation) intJAI;

		} else if ((intAWT = hints.get(RenderingHints.KEY_INTERPOLATION)) !=
		  null)
		{
			if (intAWT == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
				return Interpolation.getInstance(Interpolation.INTERP_NEAREST);

			} else if (intAWT == RenderingHints.VALUE_INTERPOLATION_BILINEAR) {
				return Interpolation.getInstance(Interpolation.INTERP_BILINEAR);

			} else if (intAWT == RenderingHints.VALUE_INTERPOLATION_BICUBIC) {
				return Interpolation.getInstance(Interpolation.INTERP_BICUBIC);

			} else {
				// Other AWT values give null, the same as an absent hint.
				return null;

			}

		} else {
			return null;
		}
	}

	/**
	 * Returns the ImageLayout object from a given RenderingHints instance,
	 * or a layout defaulting to the given RenderedImage in the absence of
	 * such an object.
	 * <p> The ImageLayout is a clone of the original, to avoid modification
	 * of any values, yet it should contain no modifications from the original
	 * other than those made by the caller.
	 * @param hints   the RenderingHints of a JAI operation (may be null)
	 * @param fallback   the given image on which the operation is being
	 *   performed (may be null)
	 * @return a non-null ImageLayout object containing the default or supplied
	 *   parameters
	 */
	public static ImageLayout getImageLayout(RenderingHints hints,
	  RenderedImage fallback)
	{
		ImageLayout layout = (hints == null) ? null :
		  (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
		// The clone keeps later setters from altering the layout held in the caller's hints.
		if (layout != null) {
			return (ImageLayout) layout.clone();
		} else if (fallback != null) {
			// A layout built from fallback starts with that image's bounds, tiling and models.
			return new ImageLayout(fallback);
        } else {
            // With neither source every field is unset, and getters then need an image to fall
            // back on.
            return new ImageLayout();
        }
	}

    /**
     * Sets the ColorModel of an ImageLayout object, ensuring compatibility with
     * the SampleModel of the layout.
     * @param layout the ImageLayout object
     * @param cm the required ColorModel
     * @param fallback the image that will use the layout's settings but does
     *   not yet have its layout specified
     * @return the modified ImageLayout
     */
    public static ImageLayout setColorModel(ImageLayout layout, ColorModel cm,
      RenderedImage fallback)
    {
        // ImageLayout setters change the layout and return it, so callers that ignore the result
        // still see the change.
        layout = layout.setColorModel(cm);
        // reset the SampleModel to be compatible with the ColorModel
        SampleModel sm = createCompatibleSampleModel(cm,
          layout.getTileWidth(fallback), layout.getTileHeight(fallback));
        // The new sample model covers one tile, sized from the layout or else from fallback, so
        // its band count and data type follow cm.
        return layout.setSampleModel(sm);
    }

    /**
     * Creates a BufferedImage with the given ColorModel and dimensions.
     */
    public static BufferedImage createBufferedImage(ColorModel cm, int width,
      int height)
    {
        // The raster origin is (0,0), and the premultiplied flag is taken from cm so the image
        // agrees with its model.
        SampleModel sm = createCompatibleSampleModel(cm, width, height);
        WritableRaster raster = Raster.createWritableRaster(sm, null);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /**
     * Creates a ComponentColorModel based on a color model of arbitrary size
     * and given characteristics.
     * @param cm the base ColorModel (must be non-null)
     * @param has_alpha whether the new color model has alpha
     * @param alpha_premultiplied whether the new alpha values should be
     *   considered to have premultiplied the colour components
     * @return the new ComponentColorModel instance
     */
    public static ColorModel createComponentColorModel(ColorModel cm,
      boolean has_alpha, boolean alpha_premultiplied)
    {
        int nbands;
        int[] sizes;
        int i, max_size, transparency, type;
        ColorSpace cs;

        // Only an exact match is returned as is; a component model with different alpha settings
        // still gets a new one built from it.
        if (cm instanceof ComponentColorModel
          && cm.hasAlpha() == has_alpha
          && cm.isAlphaPremultiplied() == alpha_premultiplied)
        {
            // do not create a new instance if one already exists which
            // supports the required settings
            return cm;
        }
        cs = cm.getColorSpace();
        nbands = cm.getNumColorComponents();
        // One extra slot holds the alpha size after the colour sizes, so alpha is always the last
        // band.
        sizes = new int[has_alpha ? nbands + 1 : nbands];
        max_size = 0;
        for (i = 0; i < nbands; i++) {
            sizes[i] = cm.getComponentSize(i);
            max_size = Math.max(max_size, sizes[i]);
        }
        if (has_alpha) {
            // The source alpha width is kept when there is one; otherwise the new alpha band takes
            // the widest colour size, e.g. 8 for 8-bit RGB, giving sizes {8, 8, 8, 8}.
            if (cm.hasAlpha()) {
                // alpha component size may differ from colour components
                sizes[nbands] = cm.getComponentSize(nbands);
                max_size = Math.max(max_size, sizes[nbands]);
            } else {
                // set alpha component size to the largest colour component
                sizes[nbands] = max_size;
            }
        }
        transparency = has_alpha ?
          Transparency.TRANSLUCENT : Transparency.OPAQUE;
        if (cm instanceof ComponentColorModel) {
            // A component model keeps its transfer type, so 16-bit or float data stays as it is.
            type = cm.getTransferType();
        } else {
            // assume fewer than 9 bits implies a byte type, this avoids
            // problems if we are given a palette colour model
            type = (max_size <= 8) ? DataBuffer.TYPE_BYTE : -1;
            // Non-component models with any component wider than 8 bits are rejected.
            if (type == -1) {
                throw new UnsupportedOperationException(
                  "not implemented for component size >8 bits");
            }
        }
        return new ComponentColorModel(cs, sizes, has_alpha,
          alpha_premultiplied, transparency, type);
    }

    /**
     * Creates a ComponentColorModel based on a color model of arbitrary size
     * and similar specifications (number of colour components and alpha).
     * @param cm the base ColorModel (must be non-null)
     * @return the new ComponentColorModel instance
     */
    public static ColorModel createComponentColorModel(ColorModel cm) {
        if (cm instanceof ComponentColorModel) {
            // do not create a new instance if one already exists
            return cm;
        }
        // Alpha presence and premultiplication are carried over unchanged.
        return createComponentColorModel(cm, cm.hasAlpha(),
          cm.isAlphaPremultiplied());
    }

    /**
     * Creates a SampleModel of requested size and for which the image data
     * is stored in the same way as if a given ColorModel were used.
     */
    public static SampleModel createCompatibleSampleModel(ColorModel cm,
      int width, int height)
    {
        if (cm instanceof ComponentColorModel) {
            // All components, alpha included, are interleaved per pixel in component order, with
            // the transfer type as data type.
            return RasterFactory.createPixelInterleavedSampleModel(
              cm.getTransferType(), width, height, cm.getNumComponents());
        } else {
            // Other models choose their own layout, such as packed pixels.
            return cm.createCompatibleSampleModel(width, height);
        }
    }

    /**
     * Reformats an image to have a new ColorModel.
     * @param src the source image
     * @param dst_cm the requested ColorModel (must be non-null)
     * @param hints the RenderingHints for the operation (may be null)
     * @return the reformatted image, or <code>src</code> if it already has
     *   the requested ColorModel
     * @see FormatDescriptor
     */
    public static RenderedImage formatImage(RenderedImage src,
      ColorModel dst_cm, RenderingHints hints)
    {
        ColorModel src_cm = src.getColorModel();
        int data_type;
        ImageLayout layout;

        // ColorModel equality is by value, so an equivalent model also skips the reformat.
        if (src_cm.equals(dst_cm)) {
            // no reformatting necessary
            return src;
        }
        layout = getImageLayout(hints, src);
        // setColorModel updates layout in place; its return value is the same object.
        setColorModel(layout, dst_cm, src);
        // The data type comes from the sample model just set, so it follows the transfer type of
        // dst_cm.
        data_type = layout.getSampleModel(src).getDataType();
        // The layout goes in through a new hints instance; the caller's hints are not modified.
        hints = mergeHints(hints, JAI.KEY_IMAGE_LAYOUT, layout);
        return FormatDescriptor.create(src, data_type, hints);
    }

    /**
     * Returns the ColorSpace of the device for the specified window
     * GraphicsConfiguration.
     * <p> On Mac OS X the ColorSpace is obtained through
     * <code>OSXDeviceColour</code> instead of the configuration's ColorModel.
     */
    public static ColorSpace getDeviceColorSpace(GraphicsConfiguration config)
    {
        // On other platforms the space comes from the configuration's colour model.
        if (PlatformUtils.OS_MAC_OS_X) {
            return OSXDeviceColour.getDeviceColorSpace(config);
        }
        return config.getColorModel().getColorSpace();
    }

    /**
     * Creates a constant, fully opaque alpha channel image.
     * @param cm the ColorModel of the image with alpha, whose last component
     *   gives the alpha size and whose transfer type gives the data type
     * @param width the width of the image
     * @param height the height of the image
     * @param hints the RenderingHints to use when constructing the image
     *   (may be null)
     * @return a constant <code>RenderedImage</code> holding the maximum
     *   alpha value
     */
    public static RenderedImage createAlpha(ColorModel cm, int width,
      int height, RenderingHints hints)
    {
        int nbands = cm.getNumComponents();
        // Alpha is taken to be the last component of cm, as in a ComponentColorModel with alpha.
        int nbits = cm.getComponentSize(nbands - 1);
        Number[] pixel; // value must be same type as image
        // The alpha sample is an unnormalised integer, so its maximum is 2^nbits - 1: 8 bits gives
        // 255, 16 bits gives 65535. The casts below keep that bit pattern, so (byte) 255 is stored
        // as -1 and read back as 255 from an unsigned byte raster.
        int alpha_unnorm = (1 << nbits) - 1; // alpha is unnormalized integer
        // set alpha to the highest value, so that the composited image
        // is not modified
        switch (cm.getTransferType()) {
        case DataBuffer.TYPE_BYTE:
            pixel = new Byte[] { (byte) alpha_unnorm };
            break;
        case DataBuffer.TYPE_USHORT:
            pixel = new Short[] { (short) alpha_unnorm };
            break;
        // Signed short samples use the largest positive value rather than the bit-size maximum.
        case DataBuffer.TYPE_SHORT:
            pixel = new Short[] { Short.MAX_VALUE };
            break;
        case DataBuffer.TYPE_INT:
            pixel = new Integer[] { alpha_unnorm };
            break;
        // Floating-point alpha is normalised, so full opacity is 1.
        case DataBuffer.TYPE_FLOAT:
            pixel = new Float[] { 1f };
            break;
        case DataBuffer.TYPE_DOUBLE:
            pixel = new Double[] { 1. };
            break;
        default:
            throw new IllegalArgumentException("unknown data type "
              + cm.getTransferType());
        }
        // The Number subclass in pixel sets the data type of the constant image, which is why each
        // case builds its own wrapper array.
        return ConstantDescriptor.create((float) width, (float) height, pixel,
          hints);
    }

    /**
     * Splits a single RenderedImage into separate colour and alpha channels.
     * @return an array of two RenderedImage instances where the first is the
     *   colour values and the second is the alpha values, or a null element
     *   if there is no alpha channel in the given image
     * @throws UnsupportedOperationException if the image has premultiplied
     *   alpha
     */
    public static RenderedImage[] splitAlpha(RenderedImage src,
      RenderingHints hints)
    {
        ColorModel src_cm, colour_cm;
        int nbands, i;
        ImageLayout layout;
        int[] alpha_bands, colour_bands;
        RenderedImage alpha, colour;

        src_cm = src.getColorModel();
        // Opaque images come back unchanged with a null alpha element, which callers must check
        // for.
        if (!src_cm.hasAlpha()) {
            // return null instead of a trivial alpha channel
            return new RenderedImage[] { src, null };
        }
        // A non-component source is reformatted first, so the alpha band index below is fixed.
        if (!(src_cm instanceof ComponentColorModel)) {
            src_cm = ImageUtils.createComponentColorModel(src_cm);
            src = ImageUtils.formatImage(src, src_cm, hints);
        }
        colour_cm = ImageUtils.createComponentColorModel(src_cm, false, false);
        layout = getImageLayout(hints, src);
        // The alpha-free colour model sets the layout used for the selected bands.
        ImageUtils.setColorModel(layout, colour_cm, src);
        hints = mergeHints(hints, JAI.KEY_IMAGE_LAYOUT, layout);
        nbands = src_cm.getNumColorComponents();
        // In a ComponentColorModel alpha is the band after the colour bands, e.g. band 3 for RGBA.
        alpha_bands = new int[] { nbands }; // alpha is highest band
        colour_bands = new int[nbands];
        for (i = 0; i < nbands; i++) {
            colour_bands[i] = i;
        }
        alpha = BandSelectDescriptor.create(src, alpha_bands, hints);
        colour = BandSelectDescriptor.create(src, colour_bands, hints);
        // Premultiplied sources are rejected, since the selected colour bands would still carry
        // the alpha scaling.
        if (src_cm.isAlphaPremultiplied()) {
            throw new UnsupportedOperationException(
              "divide by alpha not implemented");
        }
        return new RenderedImage[] { colour, alpha };
    }

    /**
     * Merges a colour image and optional alpha channel into a device colour
     * image with transparency.
     * @param colour the colour image
     * @param alpha the alpha channel image (may be null, at which a fully
     *   opaque alpha channel is created)
     * @param isAlphaPremultiplied whether the alpha values are to be
     *   considered to have premultiplied the colour components
     * @return the new image with alpha channel
     */
    public static RenderedImage mergeAlpha(RenderedImage colour,
      RenderedImage alpha, boolean isAlphaPremultiplied,
      RenderingHints hints)
    {
        ColorModel src_cm, dst_cm;
        int nbands, dst_alpha_size, width, height;
        ImageLayout layout;

        src_cm = colour.getColorModel();
        // A colour image that already has alpha is rejected rather than given a second alpha band.
        if (src_cm.hasAlpha()) {
            throw new IllegalArgumentException(
              "image already has alpha channel");
        }
        if (!(src_cm instanceof ComponentColorModel)) {
            src_cm = ImageUtils.createComponentColorModel(src_cm);
            colour = ImageUtils.formatImage(colour, src_cm, hints);
        }
        dst_cm = ImageUtils.createComponentColorModel(src_cm, true,
          isAlphaPremultiplied);
        layout = getImageLayout(hints, colour);
        ImageUtils.setColorModel(layout, dst_cm, colour);
        hints = mergeHints(hints, JAI.KEY_IMAGE_LAYOUT, layout);
        // Without an alpha image a constant opaque band of the layout's size is made.
        // Premultiplication is then harmless, since full alpha leaves the colour values unchanged.
        if (alpha == null) {
            // create a completely opaque image
            width = layout.getWidth(colour);
            height = layout.getHeight(colour);
            alpha = ImageUtils.createAlpha(dst_cm, width, height, hints);
        } else {
            ColorModel alpha_cm = alpha.getColorModel();
            nbands = dst_cm.getNumComponents();
            dst_alpha_size = dst_cm.getComponentSize(nbands - 1);
            // The alpha band is merged without rescaling, so it must share the destination's
            // transfer type and alpha bit size; only its first band is checked.
            if ((alpha_cm.getTransferType() != dst_cm.getTransferType())
              || (alpha_cm.getComponentSize(0) != dst_alpha_size))
            {
                throw new UnsupportedOperationException(
                  "alpha scaling not implemented");
            }
            // A supplied alpha would require scaling the colour bands, so premultiplied output is
            // refused in this case.
            if (isAlphaPremultiplied) {
                throw new UnsupportedOperationException(
                  "multiply by alpha not implemented");
            }
        }
        // Alpha is appended after the colour bands, matching dst_cm in the layout.
        return BandMergeDescriptor.create(colour, alpha, hints);
    }

    /**
     * Flattens a colour image and its alpha channel onto a background of a
     * specified colour, giving an image without alpha channel.
     * @param colour the colour image to compose (must have no alpha channel)
     * @param alpha the alpha image to compose with the colour image (may
     *   be null, at which the colour image is returned unchanged)
     * @param bg_colour the background colour displayed through the specified
     *   colour image according to the alpha image (may be null, at which
     *   white is assumed)
     * @return the flattened image without alpha channel
     */
    public static RenderedImage flattenAlpha(RenderedImage colour,
      RenderedImage alpha, Color bg_colour, RenderingHints hints)
    {
        ColorModel colour_cm;
        int width, height, type, nbands, i;
        ColorSpace cs;
        float bg_norm[];
        RenderedImage background;
        ImageLayout layout;

        colour_cm = colour.getColorModel();
        // The colour image must already be alpha-free; its alpha comes only through the alpha
        // argument.
        if (colour_cm.hasAlpha()) {
            throw new IllegalArgumentException("colour image has alpha channel");
        }
        // A null alpha counts as fully opaque, so there is nothing to composite.
        if (alpha == null) {
            return colour;
        }
        if (bg_colour == null) {
            bg_colour = Color.WHITE;
        }
        cs = colour_cm.getColorSpace();
        nbands = colour_cm.getNumColorComponents();
        type = colour_cm.getTransferType();
        bg_norm = new float[nbands]; // normalised colour components of bg
        // The background colour is expressed in the image's own colour space before being turned
        // into samples.
        if (bg_colour.getColorSpace().equals(cs)) {
            bg_colour.getColorComponents(bg_norm);
        } else {
            bg_colour.getColorComponents(cs, bg_norm);
        }
        // Only byte data is handled; any other transfer type reaches the exception below.
        switch (type) {
        case DataBuffer.TYPE_BYTE:
            byte[] pixel = new byte[nbands];
            // get the background colour in device specific components
            colour_cm.getDataElements(bg_norm, 0, pixel);
            // make elements object array, instead of ordinary primitive array,
            // for PlanarImage creation
            Number[] bg_pixel = new Byte[nbands];
            // Byte objects are needed because the constant operation takes a Number array whose
            // element type sets the data type.
            for (i = 0; i < nbands; i++) {
                bg_pixel[i] = pixel[i];
            }
            // The background takes the layout's width and height so it lines up with the colour
            // image.
            layout = getImageLayout(hints, colour);
            width = layout.getWidth(colour);
            height = layout.getHeight(colour);
            hints = mergeHints(hints, JAI.KEY_IMAGE_LAYOUT, layout);
            background = ConstantDescriptor.create((float) width,
              (float) height, bg_pixel, hints);
            // colour is drawn over background weighted by alpha; the second alpha is null, alpha
            // is not premultiplied and no alpha band is produced.
            return CompositeDescriptor.create(colour, background, alpha, null,
              false, CompositeDescriptor.NO_DESTINATION_ALPHA, hints);
        }
        throw new UnsupportedOperationException("not implemented for type "
          + type);
    }

    /**
     * Flattens an image with alpha channel onto a background of a specified
     * colour, giving an image without alpha channel.
     * @param src the image to compose
     * @param bg_colour the background colour displayed through the specified
     *   colour image according to the alpha image (may be null, at which
     *   white is assumed)
     * @return the flattened image without alpha channel
     */
    public static RenderedImage flattenAlpha(RenderedImage src,
      Color bg_colour, RenderingHints hints)
    {
        RenderedImage[] separation;

        // Opaque sources are returned as they are, without splitting.
        if (!src.getColorModel().hasAlpha()) {
            // src has no alpha channel, nothing to composite
            return src;
        }
        // splitAlpha throws for premultiplied alpha, so such images are not flattened.
        separation = splitAlpha(src, hints);
        return flattenAlpha(separation[0], separation[1], bg_colour, hints);
    }

    /**
     * Converts an image to the colour space and colour model given by
     * <code>dst_cm</code>.
     * <p> Any alpha channel is split off before the colour conversion and
     * merged back in afterwards if <code>dst_cm</code> has alpha, otherwise
     * the image is flattened onto a white background.
     * @param image the image whose colour space is to be converted
     * @param dst_cm the ColorModel that represents the destination space
     * @param hints the RenderingHints for the operation (may be null)
     * @return the image in the colour space of <code>dst_cm</code>
     * @see ColorConvertDescriptor
     */
    public static RenderedImage colourConvert(RenderedImage image,
      ColorModel dst_cm, RenderingHints hints)
    {
        ColorModel src_cm;
        ColorSpace dst_cs, src_cs;
        ImageLayout layout;
        RenderedImage alpha;
        RenderingHints convert_hints;
        RenderedImage[] separation;

        src_cm = image.getColorModel();
        src_cs = src_cm.getColorSpace();
        dst_cs = dst_cm.getColorSpace();
        // The image is returned untouched only when both the models and their colour spaces match.
        if (src_cm.equals(dst_cm) && src_cs.equals(dst_cs)) {
            // no difference between source and destination
            return image;
        }
        // work with ComponentColorModels; a destination of another type is
        // reached by converting to its ComponentColorModel equivalent first
        // and reformatting afterwards
        if (!(src_cm instanceof ComponentColorModel)) {
            src_cm = ImageUtils.createComponentColorModel(src_cm);
            image = ImageUtils.formatImage(image, src_cm, hints);
        }
        if (!(dst_cm instanceof ComponentColorModel)) {
            ColorModel dst_ccm = ImageUtils.createComponentColorModel(dst_cm);
            // dst_ccm is a ComponentColorModel, so this recursion goes only one level deep before
            // the final reformat.
            image = colourConvert(image, dst_ccm, hints);
            return ImageUtils.formatImage(image, dst_cm, hints);
        }
        // split out the alpha before colour conversion, and merge it in to
        // the end result later
        separation = splitAlpha(image, hints);
        alpha = separation[1];
        image = separation[0];

        // resolve possible differences in characteristics other than
        // colour space conversion
        src_cm = image.getColorModel();
        // The alpha settings are read before dst_cm is replaced by its alpha-free form, because
        // the merge or flatten at the end needs them.
        boolean has_alpha = dst_cm.hasAlpha();
        boolean alpha_premult = dst_cm.isAlphaPremultiplied();
        dst_cm = ImageUtils.createComponentColorModel(dst_cm, false, false);

        // perform colour space conversion, if necessary
        if (!src_cm.equals(dst_cm) || !src_cs.equals(dst_cs)) {
            layout = getImageLayout(hints, image);
            ImageUtils.setColorModel(layout, dst_cm, image);
            // The layout goes into separate hints so that the alpha-free colour model does not
            // reach mergeAlpha or flattenAlpha, which build their own layouts from the original
            // hints.
            convert_hints = mergeHints(hints, JAI.KEY_IMAGE_LAYOUT, layout);
            image = ColorConvertDescriptor.create(image, dst_cm,
              convert_hints);
        }

        // create second image with requested alpha properties
        if (has_alpha) {
            image = ImageUtils.mergeAlpha(image, alpha, alpha_premult,
              hints);
        } else if (alpha != null) {
            // A null background means white, so dropping alpha composites onto white.
            image = ImageUtils.flattenAlpha(image, alpha, null, hints);
        }
        return image;
    }

    /**
     * Subsamples an image by an integer factor without a low pass filter.
     * @param scale the integer subsample factor
     * @param hints the rendering hints that may specify an interpolation
     *   method
     * @return the resampled image
     */
    public static RenderedImage subsample(RenderedImage image, int scale,
      RenderingHints hints)
    {
        float[] filter = null; // no filtering
        // A null interpolation is passed on when the hints name none or an unsupported AWT value.
        Interpolation interp = getInterpolation(hints);
        return FilteredSubsampleDescriptor.create(image, scale, scale, filter,
          interp, hints);
    }

    /**
     * Subsamples an image by a factor of 2, using a simple low pass filter.
     * @param hints the rendering hints that may specify an interpolation
     *   method
     * @return the resampled image
     */
    public static RenderedImage subsampleByTwo(RenderedImage image,
      RenderingHints hints)
    {
        // Both factors are 2. The filter is a symmetric half-kernel, so its taps 0.25, 0.5, 0.25
        // sum to 1 and flat areas keep their value.
        int scale = 2;
        // filter with centre weight 0.5 and +1/-1 weights of 0.25
        float[] filter = new float[] { 0.5f, 0.25f };
        Interpolation interp = getInterpolation(hints);
        return FilteredSubsampleDescriptor.create(image, scale, scale, filter,
          interp, hints);
    }

    /**
     * Creates an image pyramid from a source image.
     * @param levels total number of scales including the given image
     *   itself at full scale
     * @param hints the rendering hints that may specify an interpolation
     *   method
     * @return the image pyramid starting with the source image
     */
    public static RenderedImage[] createPyramid(RenderedImage image,
      int levels, RenderingHints hints)
    {
        // levels must be at least 1: a length of 0 makes the store at index 0 throw, and a
        // negative length fails on creation. Each level is built from the previous one, so level i
        // has been subsampled by two i times.
        RenderedImage[] pyramid = new RenderedImage[levels];
        pyramid[0] = image;
        for (int i = 1; i < pyramid.length; i++) {
            image = subsampleByTwo(image, hints);
            pyramid[i] = image;
        }
        return pyramid;
    }

    /**
     * Creates an image pyramid from a source image.
     * @param minWidth minimum width for the smallest image in the pyramid
     * @param minHeight minimum height for the smallest image in the pyramid
     * @param hints the rendering hints that may specify an interpolation
     *   method
     * @return the image pyramid starting with the source image
     */
    public static RenderedImage[] createPyramid(RenderedImage image,
      int minWidth, int minHeight, RenderingHints hints)
    {
        // The level count comes from the image's own size; see getPyramidLevels for a worked case.
        int num = getPyramidLevels(image.getWidth(), image.getHeight(),
          minWidth, minHeight);
        return createPyramid(image, num, hints);
    }

    /**
     * Counts the levels of the pyramid that createPyramid makes for an
     * image of the given size.
     * @param minWidth minimum width for the smallest image in the pyramid
     * @param minHeight minimum height for the smallest image in the pyramid
     * @return the number of levels, counting the source image
     */
    public static int getPyramidLevels(int width, int height,
      int minWidth, int minHeight)
    {
        int num = 1; // allow for top scale (reference image)
        // Each pass halves with rounding up, so an odd size keeps its last pixel, and counting
        // stops only once both dimensions fall below their minimums. For 100x60 with minimums
        // 16x16 the sizes go 50x30, 25x15, then 13x8, which is below both, so the result is 3. A
        // 1x1 image gives 1.
        while (width > 1 || height > 1) { // halving ends at one pixel
            width = (width + 1) / 2;
            height = (height + 1) / 2;
            if (width < minWidth && height < minHeight) {
                break;
            }
            num++;
        }
        return num;
    }

    /**
     * Gets an ImageReader for the stream given by an ImageInputStream.
     * This method returns a proxy which wraps the real reader.
     * @param iis ImageInputStream file object
     * @return ImageReader instance
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static ImageReader getImageReader(ImageInputStream iis)
      throws IIOException
    {
        ImageReader reader;
        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        // Only the first reader ImageIO offers is used.
        if (!readers.hasNext()) {
            throw new IIOException("Could not find a compatible ImageReader");
        }
        reader = readers.next();
        // The JPEG reader is matched by class name, so there is no compile-time dependency on that
        // class; any other reader, including another JPEG plugin, gets the base proxy.
        if (reader.getClass().getName().equals("com.sun.imageio.plugins.jpeg.JPEGImageReader")) {
            // the JPEG reader gets its own proxy
            return new JPEGImageReaderProxy(reader);
        }
        return new BaseImageReaderProxy(reader);
    }

    /**
     * Gets an ImageWriter for a given format.
     * @param formatName the file format (e.g. "png")
     * @return the ImageWriter instance
     */
    public static ImageWriter getImageWriterByFormatName(String formatName) {
        Iterator<ImageWriter> writers =
          ImageIO.getImageWritersByFormatName(formatName);
        // Only the first matching writer is used; an unknown format gives
        // IllegalArgumentException, not an IIOException.
        if (!writers.hasNext()) {
            throw new IllegalArgumentException("No writer matches format.");
        }
        return writers.next();
    }

    /**
     * Gets an ImageWriter for a given MIME type.
     * @param mimeType the MIME type (e.g. "image/png")
     * @return the ImageWriter instance
     */
    public static ImageWriter getImageWriterByMIMEType(String mimeType) {
        Iterator<ImageWriter> writers =
          ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext()) {
            throw new IllegalArgumentException("No writer matches MIME type.");
        }
        return writers.next();
    }

    /**
     * Gets the ImageTypeSpecifier of a compatible RenderedImage for an image
     * file.
     * @param reader the ImageReader already configured for input
     * @param imageIndex the zero-based index of the image (required only by
     *   multi-image formats such as TIFF)
     */
    public static ImageTypeSpecifier getImageType(ImageReader reader,
      int imageIndex) throws IOException
    {
        Iterator<ImageTypeSpecifier> types =
          reader.getImageTypes(imageIndex);
        // Only the first type offered is used.
        if (!types.hasNext()) {
            throw new IIOException(
              "Reader cannot find compatible image type for input.");
        }
        return types.next();
    }

    /**
     * Gets an ImageReadParam object already set up to read into a BufferedImage
     * for the given ImageReader.
     * @param reader the ImageReader already configured for input
     * @param imageIndex the zero-based index of the image (required only by
     *   multi-image formats such as TIFF)
     * @return ImageReadParam instance
     * @see ImageReader#setInput
     */
    public static ImageReadParam getBufferedImageReadParam(ImageReader reader,
      int imageIndex) throws IOException
    {
        ImageReadParam param = reader.getDefaultReadParam();
        ImageTypeSpecifier type = getImageType(reader, imageIndex);
        ColorModel cm = type.getColorModel();
        int w = reader.getWidth(imageIndex);
        int h = reader.getHeight(imageIndex);
        // The destination spans the whole image at full size, laid out by createBufferedImage.
        param.setDestination(ImageUtils.createBufferedImage(cm, w, h));
        return param;
    }

    /**
     * Adds I/O read listeners to an ImageReader for each listener found within
     * an array of objects of type <code>java.util.EventListener</code>.
     */
    public static void addIIOReadListeners(ImageReader reader,
      EventListener... listeners)
    {
        // A listener implementing several of these interfaces is registered for each; listeners of
        // other kinds are ignored.
        for (EventListener listener : listeners) {
            if (listener instanceof IIOReadProgressListener) {
                reader.addIIOReadProgressListener(
                  (IIOReadProgressListener) listener);
            }
            if (listener instanceof IIOReadUpdateListener) {
                reader.addIIOReadUpdateListener(
                  (IIOReadUpdateListener) listener);
            }
            if (listener instanceof IIOReadWarningListener) {
                reader.addIIOReadWarningListener(
                  (IIOReadWarningListener) listener);
            }
        }
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself.
     * @param reader the ImageReader handling the input file
     * @param iis the input file (may be null if already set in
     *   <code>reader</code>)
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     */
    public static BufferedImage read(ImageReader reader,
      ImageInputStream iis, int index, EventListener[] listeners,
      Locale locale, ImageReadParam param) throws IOException
    {
        if (iis != null) {
            // Seek-forward-only, metadata-ignoring input suits the single read below; with
            // forward-only input, images before the index can no longer be read.
            reader.setInput(iis, true, true);
        }
        if (listeners != null) {
            // Listeners are added to those already on the reader, not replacing them.
            addIIOReadListeners(reader, listeners);
        }
        if (locale != null) {
            reader.setLocale(locale);
        }
        if (param == null) {
            param = getBufferedImageReadParam(reader, index);
        }
        // The reader is neither disposed nor detached from the stream here; the caller owns both.
        return reader.read(index, param);
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself.
     * @param iis the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static BufferedImage read(ImageInputStream iis,
      int index, EventListener[] listeners, Locale locale,
      ImageReadParam param) throws IOException
    {
        ImageReader reader = getImageReader(iis);
        try {
            return read(reader, iis, index, listeners, locale, param);
        } finally {
            // The reader was created here, so it is disposed even when reading fails; the stream
            // belongs to the caller and stays open.
            reader.dispose();
        }
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself.
     * @param input the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static BufferedImage read(Object input, int index,
      EventListener[] listeners, Locale locale, ImageReadParam param)
      throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(input);
        // ImageIO returns null when no stream service accepts the input type, so an
        // ImageInputStream or a URL is handled by hand.
        if (iis == null) {
            if (input instanceof ImageInputStream) {
                // A caller's ImageInputStream is read directly and left open.
                return read((ImageInputStream) input, index, listeners, locale,
                  param);
            } else if (input instanceof URL) {
                // The URL stream is passed on as an InputStream, for which ImageIO can create an
                // ImageInputStream; it is closed here whatever happens.
                InputStream is = ((URL) input).openStream();
                try {
                    return read(is, index, listeners, locale, param);
                } finally {
                    is.close();
                }
            } else {
                throw new IIOException("Couldn't create an ImageInputStream.");
            }
        }
        // The stream created here is closed after the read, whether it succeeds or fails.
        try {
            return read(iis, index, listeners, locale, param);
        } finally {
            iis.close();
        }
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself, and which returns the
     * entire contents of the file with default settings.
     * @param input the input file
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static BufferedImage read(Object input) throws IOException {
        // Reads image 0 with no listeners, locale or param.
        return read(input, 0, null, null, null);
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself. A wrapper
     * returns the image as a read-only RenderedImage.
     * @param reader the ImageReader handling the input file
     * @param iis the input file (may be null if already set in
     *   <code>reader</code>)
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     */
    public static RenderedImage readAsRenderedImage(ImageReader reader,
      ImageInputStream iis, int index, EventListener[] listeners,
      Locale locale, ImageReadParam param) throws IOException
    {
        BufferedImage image = read(reader, iis, index, listeners, locale,
          param);
        return RasterImage.createUnsafeSnapshot(image);
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself. A wrapper
     * returns the image as a read-only RenderedImage.
     * @param iis the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static RenderedImage readAsRenderedImage(ImageInputStream iis,
      int index, EventListener[] listeners, Locale locale,
      ImageReadParam param) throws IOException
    {
        BufferedImage image = read(iis, index, listeners, locale, param);
        return RasterImage.createUnsafeSnapshot(image);
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself, as a read-only RenderedImage.
     * @param input the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static RenderedImage readAsRenderedImage(Object input, int index,
      EventListener[] listeners, Locale locale, ImageReadParam param)
      throws IOException
    {
        BufferedImage image = read(input, index, listeners, locale, param);
        return RasterImage.createUnsafeSnapshot(image);
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself, as a read-only RenderedImage.
     * @param input the input file
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static RenderedImage readAsRenderedImage(Object input)
      throws IOException
    {
        BufferedImage image = read(input);
        return RasterImage.createUnsafeSnapshot(image);
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself. A wrapper
     * delays reading the image until the return value is accessed.
     * @param reader the ImageReader handling the input file
     * @param iis the input file (may be null if already set in
     *   <code>reader</code>)
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @param hints the rendering hints for the returned operation
     *   (may be null)
     * @return the data buffer for the image
     */
    public static PlanarImage readAsPlanarImage(ImageReader reader,
      ImageInputStream iis, int index, EventListener[] listeners,
      Locale locale, ImageReadParam param, RenderingHints hints)
      throws IOException
    {
        if (iis != null) {
            // Unlike read, the input is not seek-forward-only, so earlier stream positions stay
            // reachable for the deferred read. Metadata is still ignored.
            reader.setInput(iis, false, true);
        }
        if (listeners != null) {
            addIIOReadListeners(reader, listeners);
        }
        if (locale != null) {
            reader.setLocale(locale);
        }
        // JAI defaults come first, so any hint the caller gives overrides them; neither instance
        // is modified.
        hints = mergeHints(JAI.getDefaultInstance().getRenderingHints(), hints);
        // The reader is handed to the returned image and is not disposed here.
        return new ImageReaderOpImage(hints, reader, index, param);
    }

    /**
     * Reads an image from an ImageInputStream, wrapping many of the methods
     * called between setting up the reader and the reading itself. A wrapper
     * delays reading the image until the return value is accessed.
     * @param iis the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @param hints the rendering hints for the returned operation
     *   (may be null)
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static PlanarImage readAsPlanarImage(ImageInputStream iis,
      int index, EventListener[] listeners, Locale locale,
      ImageReadParam param, RenderingHints hints) throws IOException
    {
        ImageReader reader = getImageReader(iis);
        try {
            return readAsPlanarImage(reader, iis, index, listeners, locale,
              param, hints);
        } catch (IOException e) {
            // On success the reader stays alive for the returned image, so it is disposed only
            // when setup fails.
            reader.dispose();
            throw e;
        }
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself. A wrapper delays reading
     * the image until the return value is accessed.
     * @param input the input file
     * @param index the zero-based index of the image (not required for
     *   single-scene file formats)
     * @param listeners the listeners to add to the reader (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageReadParam, or null to obtain the parameters
     *   automatically
     * @param hints the rendering hints for the returned operation
     *   (may be null)
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static PlanarImage readAsPlanarImage(Object input, int index,
      EventListener[] listeners, Locale locale, ImageReadParam param,
      RenderingHints hints) throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(input);
        if (iis == null) {
            if (input instanceof ImageInputStream) {
                // A caller's ImageInputStream is never closed here, on either path.
                return readAsPlanarImage((ImageInputStream) input, index,
                  listeners, locale, param, hints);
            } else if (input instanceof URL) {
                // The whole resource is read into memory, so the stream given to the deferred
                // reader is backed by a byte array.
                byte[] data = IOUtils.toByteArray((URL) input);
                iis = new ByteArrayImageInputStream(data);
            } else {
                throw new IIOException("Couldn't create an ImageInputStream.");
            }
        }
        try {
            return readAsPlanarImage(iis, index, listeners, locale, param,
              hints);
        } catch (IOException e) {
            // The stream is closed only on failure; on success it is left open, since the returned
            // image reads from it later.
            iis.close();
            throw e;
        }
    }

    /**
     * Reads an image from a file, wrapping many of the methods called between
     * setting up the reader and the reading itself. A wrapper delays reading
     * the image until the return value is accessed.
     * @param input the input file
     * @param hints the rendering hints for the returned operation
     *   (may be null)
     * @return the data buffer for the image
     * @throws IIOException if a suitable ImageReader could not be found
     */
    public static PlanarImage readAsPlanarImage(Object input,
      RenderingHints hints) throws IOException
    {
        // Uses image 0 with no listeners, locale or param.
        return readAsPlanarImage(input, 0, null, null, null, hints);
    }

    /**
     * Adds I/O write listeners to an ImageWriter for each listener found within
     * an array of objects of type <code>java.util.EventListener</code>.
     */
    public static void addIIOWriteListeners(ImageWriter writer,
      EventListener... listeners)
    {
        // A listener implementing both interfaces is registered for each; listeners of other kinds
        // are ignored.
        for (EventListener listener : listeners) {
            if (listener instanceof IIOWriteProgressListener) {
                writer.addIIOWriteProgressListener(
                  (IIOWriteProgressListener) listener);
            }
            if (listener instanceof IIOWriteWarningListener) {
                writer.addIIOWriteWarningListener(
                  (IIOWriteWarningListener) listener);
            }
        }
    }

    /**
     * Writes an image into an ImageOutputStream, wrapping many of the methods
     * called between setting up the writer and the writing itself.
     * @param writer the ImageWriter handling the ouput file
     * @param image the image to write to the output file
     * @param ios the output file (may be null if already set in
     *   <code>writer</code>)
     * @param listeners the listeners to add to the writer (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageWriteParam, or null to use the writer's defaults
     */
    public static void write(ImageWriter writer, RenderedImage image,
      ImageOutputStream ios, EventListener[] listeners,
      Locale locale, ImageWriteParam param) throws IOException
    {
        if (ios != null) {
            writer.setOutput(ios);
        }
        if (listeners != null) {
            addIIOWriteListeners(writer, listeners);
        }
        if (locale != null) {
            writer.setLocale(locale);
        }
        // Stream metadata is null and the IIOImage carries no thumbnails or metadata, so only
        // pixel data is written; a null param makes the writer use its defaults. The writer is not
        // disposed and the stream is not closed here.
        writer.write(null, new IIOImage(image, null, null), param);
    }

    /**
     * Writes an image into a file, wrapping many of the methods called between
     * setting up the writer and the writing itself.
     * @param writer the ImageWriter handling the ouput file
     * @param image the image to write to the output file
     * @param output the output file
     * @param listeners the listeners to add to the writer (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageWriteParam, or null to use the writer's defaults
     */
    public static void write(ImageWriter writer, RenderedImage image,
      Object output, EventListener[] listeners, Locale locale,
      ImageWriteParam param) throws IOException
    {
        ImageOutputStream ios = ImageIO.createImageOutputStream(output);
        // ImageIO returns null when no stream service accepts the output; an ImageOutputStream is
        // then written directly and left open.
        if (ios == null) {
            if (output instanceof ImageOutputStream) {
                write(writer, image, (ImageOutputStream) output, listeners,
                  locale, param);
                return;
            }
            throw new IIOException("Couldn't create an ImageOutputStream.");
        }
        // The stream created here is closed whether or not the write succeeds.
        try {
            write(writer, image, ios, listeners, locale, param);
        } finally {
            ios.close();
        }
    }

    /**
     * Writes an image into a file, wrapping many of the methods called between
     * setting up the writer and the writing itself.
     * @param image the image to write to the output file
     * @param output the output file
     * @param format the file format name (e.g. "png")
     * @param listeners the listeners to add to the writer (may be null)
     * @param locale the Locale object (may be null)
     * @param param the ImageWriteParam, or null to use the writer's defaults
     */
    public static void write(RenderedImage image, Object output,
      String format, EventListener[] listeners, Locale locale,
      ImageWriteParam param) throws IOException
    {
        // An unknown format throws IllegalArgumentException before any output is opened; the
        // writer created here is disposed even when writing fails.
        ImageWriter writer = getImageWriterByFormatName(format);
        try {
            write(writer, image, output, listeners, locale, param);
        } finally {
            writer.dispose();
        }
    }

}
