/*
 * Builds SVG view specification strings of the form svgView(...), as used in fragment identifiers.
 * Each create method turns one view attribute into its viewBox(...), preserveAspectRatio(...),
 * transform(...), zoomAndPan(...) or viewTarget(...) text. The attribute may come as a DOM object,
 * a Java geometry object or a code constant, and is usually empty text when absent.
 * createSVGViewSpec then joins the non-empty parts. Codes that are not recognised throw
 * IllegalArgumentException instead of producing partial text.
 */
package com.calravia.svg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGPreserveAspectRatio;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGTransform;
import org.w3c.dom.svg.SVGZoomAndPan;

public class FragmentIdentifierUtils
{
	private FragmentIdentifierUtils() { }

	/**
	 * Numbers use Java's default float text, e.g. a rectangle at 0,0 that is 100 by 50 gives
	 * viewBox(0.0,0.0,100.0,50.0).
	 */
	public static String createViewBoxSpec(SVGRect viewBox)
	{
		return (viewBox == null) ?
		       ("") :
		       ("viewBox(" + viewBox.getX() + "," + viewBox.getY() + "," + viewBox.getWidth() + "," + viewBox.getHeight() + ")");
	}

	/**
	 * Gives the same form for a Java rectangle, using its double coordinates.
	 */
	public static String createViewBoxSpec(Rectangle2D viewBox)
	{
		return (viewBox == null) ?
		       ("") :
		       ("viewBox(" + viewBox.getX() + "," + viewBox.getY() + "," + viewBox.getWidth() + "," + viewBox.getHeight() + ")");
	}

	/**
	 * Both codes must be among the listed constants, and any other value, such as the interface's
	 * unknown code, throws. Valid codes give text like preserveAspectRatio(xMidYMid meet).
	 */
	public static String createPreserveAspectRatioSpec(short align, short meetOrSlice)
	{
		StringBuilder preserveAspectRatioSpec = new StringBuilder();
		preserveAspectRatioSpec.append("preserveAspectRatio(");
		switch (align)
		{
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_NONE:
			{
				preserveAspectRatioSpec.append("none");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMINYMIN:
			{
				preserveAspectRatioSpec.append("xMinYMin");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMIDYMIN:
			{
				preserveAspectRatioSpec.append("xMidYMin");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMAXYMIN:
			{
				preserveAspectRatioSpec.append("xMaxYMin");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMINYMID:
			{
				preserveAspectRatioSpec.append("xMinYMid");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMIDYMID:
			{
				preserveAspectRatioSpec.append("xMidYMid");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMAXYMID:
			{
				preserveAspectRatioSpec.append("xMaxYMid");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMINYMAX:
			{
				preserveAspectRatioSpec.append("xMinYMax");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMIDYMAX:
			{
				preserveAspectRatioSpec.append("xMidYMax");
				break;
			}
			case SVGPreserveAspectRatio.SVG_PRESERVEASPECTRATIO_XMAXYMAX:
			{
				preserveAspectRatioSpec.append("xMaxYMax");
				break;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
		preserveAspectRatioSpec.append(" ");
		switch (meetOrSlice)
		{
			case SVGPreserveAspectRatio.SVG_MEETORSLICE_MEET:
			{
				preserveAspectRatioSpec.append("meet");
				break;
			}
			case SVGPreserveAspectRatio.SVG_MEETORSLICE_SLICE:
			{
				preserveAspectRatioSpec.append("slice");
				break;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
		preserveAspectRatioSpec.append(")");
		return preserveAspectRatioSpec.toString();
	}

	public static String createPreserveAspectRatioSpec(SVGPreserveAspectRatio preserveAspectRatio)
	{
		return (preserveAspectRatio == null) ?
		       ("") :
		       (createPreserveAspectRatioSpec(preserveAspectRatio.getAlign(), preserveAspectRatio.getMeetOrSlice()));
	}

	public static String createTransformParams(SVGTransform transform)
	{
		// A null DOM transform gives empty text. A non-null one is always written out as its
		// matrix, even when that matrix is the identity.
		if (transform == null)
			return "";
		SVGMatrix matrix = transform.getMatrix();
		return "matrix(" + matrix.getA() + "," + matrix.getB() + "," + matrix.getC() + "," + matrix.getD() + "," + matrix.getE() + "," + matrix.getF() + ")";
	}

	public static String createTransformParams(AffineTransform transform)
	{
		// Identity transforms are dropped along with null, since they change nothing. The six
		// values follow SVG's matrix(a,b,c,d,e,f) order, so a pure shift by 10,20 gives
		// matrix(1.0,0.0,0.0,1.0,10.0,20.0).
		return ((transform == null) || (transform.isIdentity())) ?
		       ("") :
		       ("matrix(" + transform.getScaleX() + "," + transform.getShearY() + "," + transform.getShearX() + "," + transform.getScaleY() + "," +
		               transform.getTranslateX() + "," + transform.getTranslateY() + ")");
	}

	public static String createTransformSpec(String transformParams)
	{
		// Empty parameters give empty text, so createSVGViewSpec leaves this part out.
		return ((transformParams == null) || (transformParams.length() == 0)) ?
		       ("") :
		       ("transform(" + transformParams + ")");
	}

	public static String createTransformSpec(SVGTransform transform)
	{
		String transformParams = createTransformParams(transform);
		return createTransformSpec(transformParams);
	}

	public static String createTransformSpec(AffineTransform transform)
	{
		String transformParams = createTransformParams(transform);
		return createTransformSpec(transformParams);
	}

	/**
	 * Only disable and magnify are accepted, e.g. the magnify code gives zoomAndPan(magnify).
	 */
	public static String createZoomAndPanSpec(short zoomAndPan)
	{
		StringBuilder zoomAndPanSpec = new StringBuilder();
		zoomAndPanSpec.append("zoomAndPan(");
		switch (zoomAndPan)
		{
			case SVGZoomAndPan.SVG_ZOOMANDPAN_DISABLE:
			{
				zoomAndPanSpec.append("disable");
				break;
			}
			case SVGZoomAndPan.SVG_ZOOMANDPAN_MAGNIFY:
			{
				zoomAndPanSpec.append("magnify");
				break;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
		zoomAndPanSpec.append(")");
		return zoomAndPanSpec.toString();
	}

	public static String createZoomAndPanSpec(SVGZoomAndPan zoomAndPan)
	{
		return (zoomAndPan == null) ?
		       ("") :
		       (createZoomAndPanSpec(zoomAndPan.getZoomAndPan()));
	}

	public static String createViewTargetSpec(String viewTarget)
	{
		// The target text is put in as given, without any escaping.
		return ((viewTarget == null) || (viewTarget.length() == 0)) ?
		       ("") :
		       ("viewTarget(" + viewTarget + ")");
	}

	/**
	 * Null or empty parts are skipped, and each kept part ends with a semicolon. For example,
	 * viewBox(0.0,0.0,10.0,10.0) and viewTarget(a) give
	 * svgView(viewBox(0.0,0.0,10.0,10.0);viewTarget(a);). If parts are passed but all are empty,
	 * the result is svgView() rather than empty text.
	 */
	public static String createSVGViewSpec(String... svgViewAttributes)
	{
		if ((svgViewAttributes == null) || (svgViewAttributes.length == 0))
			return "";

		StringBuilder svgViewSpec = new StringBuilder();
		svgViewSpec.append("svgView(");
		for (String svgViewAttribute : svgViewAttributes)
		{
			if ((svgViewAttribute != null) && (svgViewAttribute.length() > 0))
				svgViewSpec.append(svgViewAttribute).append(";");
		}
		svgViewSpec.append(")");
		return svgViewSpec.toString();
	}

	/**
	 * The DOM-object variant; a null argument simply leaves out its part.
	 */
	public static String createSVGViewSpec(SVGRect viewBox, SVGPreserveAspectRatio preserveAspectRatio, SVGTransform transform, SVGZoomAndPan zoomAndPan, String viewTarget)
	{
		return createSVGViewSpec(
		                         createViewBoxSpec(viewBox),
		                         createPreserveAspectRatioSpec(preserveAspectRatio),
		                         createTransformSpec(transform),
		                         createZoomAndPanSpec(zoomAndPan),
		                         createViewTargetSpec(viewTarget)
		                        );
	}

	/**
	 * Takes the preserveAspectRatio and zoomAndPan parts as text that is already formatted, and
	 * passes them through unchanged.
	 */
	public static String createSVGViewSpec(Rectangle2D viewBox, String preserveAspectRatioSpec, AffineTransform transform, String zoomAndPanSpec, String viewTarget)
	{
		return createSVGViewSpec(
		                         createViewBoxSpec(viewBox),
		                         preserveAspectRatioSpec,
		                         createTransformSpec(transform),
		                         zoomAndPanSpec,
		                         createViewTargetSpec(viewTarget)
		                        );
	}

	/**
	 * The code-based variant: the preserveAspectRatio and zoomAndPan parts are always present, and
	 * codes that are not recognised throw.
	 */
	public static String createSVGViewSpec(Rectangle2D viewBox, short align, short meetOrSlice, AffineTransform transform, short zoomAndPan, String viewTarget)
	{
		return createSVGViewSpec(
		                         viewBox,
		                         createPreserveAspectRatioSpec(align, meetOrSlice),
		                         transform,
		                         createZoomAndPanSpec(zoomAndPan),
		                         viewTarget
		                        );
	}
}
