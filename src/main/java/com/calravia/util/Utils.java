/*
 * Collects stateless helpers: locale parsing, ceiling division, significant-digit rounding, unit
 * formatting, template rendering, thread listing and running a child process for its output.
 * formatBytes builds on formatUnits, which builds on roundSignificantDigits and fillString.
 */
package com.calravia.util;

import com.calravia.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various utility functions.
 */

public final class Utils {

    private Utils() {
    }

    public static Locale locale(String locale) {
        if (locale == null || locale.length() == 0) {
            return Locale.getDefault();
        } else {
            // A limit of 3 keeps any further underscores in the variant: "en_US" gives en, US, ""
            // and "de_DE_A_B" gives variant "A_B".
            final String[] parts = locale.split("_", 3);
            final String language = parts[0];
            final String country = parts.length > 1 ? parts[1] : "";
            final String variant = parts.length > 2 ? parts[2] : "";
            return new Locale(language, country, variant);
        }
    }

    public static int ceilingDivide(int x, int y) {
        // Negating around floorDiv rounds toward positive infinity: x=7, y=2 gives
        // floorDiv(-7,2)=-4, so 4.
        return -Math.floorDiv(-x, y);
    }

    public static long ceilingDivide(long x, long y) {
        return -Math.floorDiv(-x, y);
    }

    public static double roundSignificantDigits(double value, long digits) {
        // Zero has no magnitude to round to
        if (value == 0) {
            return value;
        }
        // The exponent is the digit count of the integer part: for 1234.5 and 3 digits, log10 is
        // 3.09, exponent 4, scaler 10, so 123.45 rounds to 123 and the result is 1230.
        final long exponent = Math.round(Math.ceil(Math.log10(Math.abs(value))));
        final double scaler = Math.pow(10, exponent - digits);
        value /= scaler;
        value = Math.rint(value);
        value *= scaler;
        return value;
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    public static String fillString(char ch, int len) {
        final char[] chars = new char[len];
        for (int i = 0; i < len; ++i) {
            chars[i] = ch;
        }
        return new String(chars);
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return startsWithIgnoreCase(str, prefix, 0);
    }

    public static boolean startsWithIgnoreCase(String str, String prefix, int toffset) {
        return str.regionMatches(true, toffset, prefix, 0, prefix.length());
    }

    public static String formatUnits(double value, int step, int digits, String... units) {
        String format;
        final double sign = Math.signum(value);
        double abs = Math.abs(value);
        String unit = units[0];
        int i = 1;
        // Divide by step until below it or out of units: 1536 with step 1024 becomes 1.5 kB.
        while (abs >= step && i < units.length) {
            abs /= step;
            unit = units[i];
            i++;
        }
        // Past the last unit the value can still be at or above step, and is then printed without
        // significant-digit rounding.
        if (abs < step) {
            abs = roundSignificantDigits(abs, digits);
        }
        // With 3 digits the pattern is 0.###, so 1.5 prints as "1.5" and 2 as "2".
        format = "0." + fillString('#', digits);
        return new DecimalFormat(format).format(sign * abs) + " " + unit;
    }

    public static String formatBytes(long bytes) {
        return formatUnits(bytes, 1024, 3,
                           "bytes", "kB", "MB", "GB", "TB");
    }

    public static String render(String template, Map<String, String> data) {
        // The lazy group stops at the first closing braces, so "{{a}}-{{b}}" yields keys a and b;
        // quoteReplacement keeps $ and backslash in values literal.
        final Pattern var_pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
        final Matcher matcher = var_pattern.matcher(template);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String replacement = data.get(matcher.group(1));
            // a key without data renders as nothing
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Get the top level system thread group.
     */

    public static ThreadGroup getSystemThreadGroup() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while ((parent = group.getParent()) != null) {
            group = parent;
        }
        return group;
    }

    /**
     * Get an array of all threads in the JVM.
     */

    public static Thread[] getAllThreads() {
        final ThreadGroup sys_group = getSystemThreadGroup();
        Thread[] threads;
        int nthreads = sys_group.activeCount();
        do {
            // enumerate drops threads that do not fit, so the array doubles until a call comes
            // back with room to spare.
            threads = new Thread[nthreads * 2];
            nthreads = sys_group.enumerate(threads, true);
        } while (nthreads == threads.length);
        return Arrays.copyOf(threads, nthreads);
    }

    /**
     * Run a program and check the output. This function throws
     * an exception if the program returns a non-zero exit value.
     */

    public static String check_output(String... args) throws IOException {

        // Run process with redirected error stream
        final ProcessBuilder pb = new ProcessBuilder(args);
        // Merging stderr into stdout leaves one pipe to drain, so the child cannot block on a full
        // error pipe.
        pb.redirectErrorStream(true);
        final Process p = pb.start();

        // We're never going to use the child's standard input
        p.getOutputStream().close();

        // But we do want to get all of its output.
        final InputStream stdout = p.getInputStream();
        String output;
        try {
            // Output is read to its end before waitFor; waiting first could stall a child blocked
            // writing to a full pipe.
            output = IOUtils.toString(stdout);
        } finally {
            stdout.close();
        }

        // Wait for the child to die, and then read its exit code!
        try {
            p.waitFor();
        } catch (final InterruptedException exc) {
            p.destroy();
            // The interrupt flag is restored before reporting, so callers up the stack still see
            // it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for child process");
        }
        final int exit_value = p.exitValue();
        if (exit_value != 0) {
            final String message = String.format("child process returned %d: %s", exit_value, output);
            throw new IOException(message);
        }

        return output;
    }
}
