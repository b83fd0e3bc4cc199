/*
 * Finds the colour space of a screen by asking an external helper program for the display's ICC
 * profile path, falling back to the graphics configuration's own colour space. getDeviceColorSpace
 * calls getColorSpace(device), which consults a per-device cache and otherwise loads through
 * loadColorSpace and then the path and profile overloads of getColorSpace. Profiles recognised as
 * sRGB map to the built-in sRGB space rather than a new ICC space.
 */
package com.calravia.image;

import com.calravia.util.Utils;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

class OSXDeviceColour {
    private static final Logger log = Logger.getLogger(OSXDeviceColour.class.getName());
    private static final String SCREENPROFILE_PROPERTY = "digitalprint-imaging.screenprofile";
    /**
     * Also holds null for devices whose load failed, so a failing device is not retried on later
     * calls.
     */
    private static final Map<GraphicsDevice, ColorSpace> deviceColorSpaces =
            new HashMap<GraphicsDevice, ColorSpace>();
    private OSXDeviceColour() {
    }

    public static ICC_Profile getProfile(String path) throws IOException {
        // A path containing sRGB uses the built-in profile instead of reading the file.
        if (path.contains("sRGB")) {
            return ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        }
        return ICC_Profile.getInstance(path);
    }

    public static ColorSpace getColorSpace(ICC_Profile profile) {
        String desc = new String(profile.getData(ICC_Profile.icSigProfileDescriptionTag));
        if (desc.contains("sRGB")) {
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        } else {
            return new ICC_ColorSpace(profile);
        }
    }

    public static ColorSpace getColorSpace(String path) throws IOException {
        ICC_Profile profile = getProfile(path);
        return getColorSpace(profile);
    }

    private static ColorSpace loadColorSpace(GraphicsDevice device) throws IOException {
        assert device.getClass().getName().equals("sun.awt.CGraphicsDevice");
        // The property names the helper executable, which is run with the display id as its only
        // argument; the first line it prints is taken as the profile path.
        String executable = System.getProperty(SCREENPROFILE_PROPERTY);
        if (executable == null) {
            throw new NullPointerException("missing property " + SCREENPROFILE_PROPERTY);
        }

        int display_id;
        try {
            // TODO: cache?
            Class<?> cls = device.getClass();
            // Reflection reaches getCGDisplayID on the platform device class; any failure is
            // wrapped as an IOException.
            Method getCGDisplayID = cls.getMethod("getCGDisplayID");
            display_id = (Integer) getCGDisplayID.invoke(device);
        } catch (Exception exc) {
            throw new IOException("could not get the display id of " + device, exc);
        }

        String output = Utils.check_output(new String[] {executable, Integer.toString(display_id)});
        String path = output.split("\n")[0];
        return getColorSpace(path);
    }

    public static ColorSpace getColorSpace(GraphicsDevice device) {
        // Other device classes return null without caching, which sends getDeviceColorSpace to its
        // fallback.
        if (!device.getClass().getName().equals("sun.awt.CGraphicsDevice")) {
            return null;
        }

        ColorSpace cs;
        // containsKey is used rather than a null check on get so that cached null results count as
        // hits.
        if (deviceColorSpaces.containsKey(device)) {
            cs = deviceColorSpaces.get(device);
        } else {
            try {
                cs = OSXDeviceColour.loadColorSpace(device);
            } catch (Exception exc) {
                String template = "could not load ColorSpace for %s: %s";
                log.warning(String.format(template, device, exc));
                cs = null;
            }
            deviceColorSpaces.put(device, cs);
        }

        return cs;
    }

    public static ColorSpace getDeviceColorSpace(GraphicsConfiguration config) {
        ColorSpace cs = getColorSpace(config.getDevice());
        if (cs == null) {
            cs = config.getColorModel().getColorSpace();
        }
        return cs;
    }
}
