/*
 * Imports single image files with PhotoBuilder, run on the test thread, each into its own folder
 * under the temporary directory, and inspects what lands there. It checks the copied original, the
 * halving pyramid of TIFF levels with its PNG thumbnail and SVG document, the colour conversion of
 * palette and grey images, and refusals that must leave no folder behind.
 */
package com.calravia.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.concurrent.Futures;
import com.calravia.doc.Photo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Photo import as Importer runs it: one PhotoBuilder a file, into its own folder.
 */
class PhotoBuilderTest {

    @TempDir
    Path dir;

    private File write(String name, BufferedImage image, String format) throws IOException {
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, format, file);
        return file;
    }

    private Photo build(File source, String folder) throws Exception {
        PhotoBuilder builder = new PhotoBuilder(source, dir.resolve(folder).toFile());
        builder.run();
        Photo photo = Futures.get(builder);
        // Every successful build must report its progress as 100.
        assertEquals(100, builder.getProgress());
        return photo;
    }

    /** The sizes of the pyramid's files, largest first, the thumbnail last. */
    private List<String> sizes(String folder) throws IOException {
        List<String> sizes = new ArrayList<>();
        // Only files named "level…" are pyramid levels; the TreeSet orders them by path, so level0
        // precedes level1, and the thumbnail is appended after them.
        File[] files = dir.resolve(folder).toFile().listFiles((d, name) -> name.startsWith("level"));
        for (File file : new TreeSet<>(List.of(files))) {
            BufferedImage image = ImageIO.read(file);
            sizes.add(image.getWidth() + "x" + image.getHeight());
        }
        BufferedImage thumbnail = ImageIO.read(dir.resolve(folder).resolve(PhotoBuilder.THUMBNAIL_FILENAME).toFile());
        sizes.add(thumbnail.getWidth() + "x" + thumbnail.getHeight());
        return sizes;
    }

    @Test
    void jpegGetsItsOriginalTiffLevelsThumbnailAndPyramidDocument() throws Exception {
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(400, 300, 800, 600);
        g.dispose();
        File jpeg = write("photo.jpg", image, "jpeg");

        Photo photo = build(jpeg, "p1");

        assertEquals(1600, photo.getWidth());
        assertEquals(1200, photo.getHeight());
        assertEquals("p1", photo.getName());
        // The original is a byte-for-byte copy of the source file.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(dir.resolve("p1/original")));
        // 1600 by 1200 halves to 800 by 600 and 400 by 300 as TIFF levels; the next halving, 200
        // by 150, is the thumbnail.
        assertEquals(List.of("1600x1200", "800x600", "400x300", "200x150"), sizes("p1"));
        // The preview URI names the SVG document, which must link every level and the thumbnail by
        // relative name.
        String svg = Files.readString(Path.of(photo.getPreviewURI()));
        for (String href : new String[] { "level0.tiff", "level1.tiff", "level2.tiff", "thumbnail.png" }) {
            assertTrue(svg.contains("xlink:href=\"" + href + "\""), svg);
        }
    }

    @Test
    void pyramidHalvesUntilBothSidesAreBelowATile() throws Exception {
        build(write("small.png", new BufferedImage(250, 100, BufferedImage.TYPE_INT_RGB), "png"), "small");
        build(write("tall.png", new BufferedImage(100, 1000, BufferedImage.TYPE_INT_RGB), "png"), "tall");

        // 250 by 100 gets no halving at all, while 100 by 1000 gets two TIFF levels before its 25
        // by 250 thumbnail, so the long side alone keeps the halving going.
        assertEquals(List.of("250x100"), sizes("small"), "no TIFF level, the photo is its own thumbnail");
        assertEquals(List.of("100x1000", "50x500", "25x250"), sizes("tall"));
    }

    @Test
    void palettePhotoKeepsItsColoursAndGreyIsConvertedAsItsColourSpaceSays() throws Exception {
        // Two palette entries: index 0 is pure red, index 1 is green 200.
        byte[] r = { (byte) 255, 0 }, g = { 0, (byte) 200 }, b = { 0, 0 };
        BufferedImage palette = new BufferedImage(256, 128, BufferedImage.TYPE_BYTE_BINARY,
            new IndexColorModel(1, 2, r, g, b));
        int[] samples = new int[128 * 128];
        Arrays.fill(samples, 1);
        // The left 128 columns stay at index 0, red; the right 128 are set to index 1, green.
        palette.getRaster().setSamples(128, 0, 128, 128, 0, samples);
        BufferedImage grey = new BufferedImage(256, 128, BufferedImage.TYPE_BYTE_GRAY);
        Arrays.fill(samples, 32);
        // Both halves get sample 32, so the grey image is one uniform grey.
        grey.getRaster().setSamples(0, 0, 128, 128, 0, samples);
        grey.getRaster().setSamples(128, 0, 128, 128, 0, samples);

        build(write("palette.png", palette, "png"), "palette");
        build(write("grey.png", grey, "png"), "grey");

        BufferedImage thumbnail = ImageIO.read(dir.resolve("palette/thumbnail.png").toFile());
        // Three bands: the palette is expanded to plain RGB rather than kept indexed.
        assertEquals(3, thumbnail.getRaster().getNumBands());
        assertEquals(0xff0000, thumbnail.getRGB(32, 32) & 0xffffff);
        assertEquals(0x00c800, thumbnail.getRGB(96, 32) & 0xffffff);
        thumbnail = ImageIO.read(dir.resolve("grey/thumbnail.png").toFile());
        assertEquals(3, thumbnail.getRaster().getNumBands());
        // The reference colour is what the JDK's own grey image reports as RGB for sample 32.
        assertEquals(grey.getRGB(0, 0) & 0xffffff, thumbnail.getRGB(64, 32) & 0xffffff,
            "the JDK reads grey PNGs as linear grey; sRGB shows that lighter");
    }

    @Test
    void refusesNonImagesOversizedImagesAndTransparencyLeavingNoFolder() throws Exception {
        File text = dir.resolve("notes.jpg").toFile();
        Files.writeString(text.toPath(), "not an image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), "png", out);
        // In a PNG the header chunk's width and height sit at bytes 16 and 20; they become 10241
        // and 4097, and the CRC over the chunk's type and data, bytes 12 to 28, is recomputed and
        // written at byte 29 so the file still reads as a PNG.
        ByteBuffer png = ByteBuffer.wrap(out.toByteArray()).putInt(16, 10241).putInt(20, 4097);
        CRC32 crc = new CRC32();
        crc.update(png.array(), 12, 17);
        png.putInt(29, (int) crc.getValue());
        File huge = dir.resolve("huge.png").toFile();
        Files.write(huge.toPath(), png.array());
        File big = dir.resolve("big.jpg").toFile();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // All zero bytes, one more than three times MAX_IMAGE_PIXELS; it is no JPEG, so the
            // expected message shows that its length alone rejects it.
            file.setLength(PhotoBuilder.MAX_IMAGE_PIXELS * 3L + 1);
        }
        // ARGB, so the written PNG carries an alpha channel.
        File alpha = write("alpha.png", new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png");

        assertEquals("Could not find a compatible ImageReader",
            assertThrows(IIOException.class, () -> build(text, "a")).getMessage());
        assertEquals("image too big", assertThrows(OutOfMemoryError.class, () -> build(huge, "b")).getMessage());
        assertEquals("image file too big", assertThrows(OutOfMemoryError.class, () -> build(big, "c")).getMessage());
        assertEquals("cannot import image containing transparency",
            assertThrows(UnsupportedOperationException.class, () -> build(alpha, "d")).getMessage());
        // No refused build may leave its destination folder behind.
        for (String folder : new String[] { "a", "b", "c", "d" }) {
            assertFalse(dir.resolve(folder).toFile().exists(), folder);
        }
    }
}
