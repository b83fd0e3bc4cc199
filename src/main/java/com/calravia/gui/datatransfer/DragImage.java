/*
 * Holds a drag image with its cursor offset. On Windows the offset's sign is flipped once at
 * construction, so getOffset always returns the value already adjusted for the platform.
 */
package com.calravia.gui.datatransfer;

import com.calravia.util.PlatformUtils;

import java.awt.Image;
import java.awt.Point;

public class DragImage
{
    private final Image image;
    private final int x_offset;
    private final int y_offset;

    public DragImage(Image image, int x_offset, int y_offset)
    {
        if (PlatformUtils.OS_WINDOWS) {
            // On windows platforms, the image offset is inverted
            x_offset = -x_offset;
            y_offset = -y_offset;
        }

        this.image = image;
        this.x_offset = x_offset;
        this.y_offset = y_offset;
    }

    public DragImage(Image image, Point offset)
    {
        this(image, offset.x, offset.y);
    }

    public Image getImage()
    {
        return image;
    }

    public Point getOffset()
    {
        // A new Point is built on each call, so a caller can change it without altering this
        // object.
        return new Point(x_offset, y_offset);
    }

}
