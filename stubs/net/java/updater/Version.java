package net.java.updater;

// Replaces the version class of the updater library net.java.updater, which
// no registry serves. A small stand-in written for this project.

import java.text.ParseException;
import java.util.Arrays;

/**
 * A version number: whole numbers separated by dots, such as "1.2.10".
 * Versions compare number by number, and trailing zeros do not count,
 * so "1.2" equals "1.2.0".
 */

public final class Version implements Comparable<Version> {

    private final String text;
    private final int[] numbers;

    public Version (String text) throws ParseException {
        String[] parts = text.split("\\.", -1);
        int[] values = new int[parts.length];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]{1,9}")) {
                throw new ParseException("invalid version: " + text, offset);
            }
            values[i] = Integer.parseInt(parts[i]);
            offset += parts[i].length() + 1;
        }
        int length = values.length;
        while (length > 0 && values[length - 1] == 0) {
            length--;
        }
        this.text = text;
        this.numbers = Arrays.copyOf(values, length);
    }

    @Override
    public int compareTo (Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals (Object other) {
        return other instanceof Version && Arrays.equals(numbers, ((Version) other).numbers);
    }

    @Override
    public int hashCode () {
        return Arrays.hashCode(numbers);
    }

    @Override
    public String toString () {
        return text;
    }
}
