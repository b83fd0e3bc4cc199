// Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam of Sun's JDK up to
// Java 6: a small replacement written for this project. Batik 1.7 only holds
// it; JPEGCodec's decoders offer none.
package com.sun.image.codec.jpeg;

/**
 * The decoding parameters of a JPEG stream.
 */
public interface JPEGDecodeParam {
}
