/*
 * Wraps another javax.imageio ImageReader and forwards the reader API to it, so a subclass can
 * override only the calls it needs to change and inherit plain delegation for the rest. Input,
 * locale, metadata, image, raster, tile and thumbnail queries and all listener registrations go
 * straight to the wrapped reader, so the state they touch lives there rather than in this object's
 * inherited fields. Only abort and reset also act on the proxy itself, keeping its own abort flag
 * in step with the wrapped reader.
 */
package com.calravia.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.metadata.IIOMetadata;

public abstract class ImageReaderProxy extends ImageReader {
    /**
     * The delegate that does all decoding; every override below reads this field, and nothing in
     * this class reassigns it after construction.
     */
    private ImageReader reader;

    public ImageReaderProxy(ImageReader reader) {
        // The wrapped reader is dereferenced here, so a null reader fails with
        // NullPointerException at once; reusing its provider makes getOriginatingProvider on the
        // proxy report the same service provider as the delegate.
        super(reader.getOriginatingProvider());
        this.reader = reader;
    }

    @Override
    public String getFormatName() throws IOException {
        return reader.getFormatName();
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        reader.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    @Override
    public Object getInput() {
        return reader.getInput();
    }

    @Override
    public boolean isSeekForwardOnly() {
        return reader.isSeekForwardOnly();
    }

    @Override
    public boolean isIgnoringMetadata() {
        return reader.isIgnoringMetadata();
    }

    @Override
    public int getMinIndex() {
        return reader.getMinIndex();
    }

    @Override
    public Locale[] getAvailableLocales() {
        return reader.getAvailableLocales();
    }

    @Override
    public void setLocale(Locale locale) {
        reader.setLocale(locale);
    }

    @Override
    public Locale getLocale() {
        return reader.getLocale();
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return reader.getNumImages(allowSearch);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return reader.getWidth(imageIndex);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return reader.getHeight(imageIndex);
    }

    @Override
    public boolean isRandomAccessEasy(int imageIndex) throws IOException {
        return reader.isRandomAccessEasy(imageIndex);
    }

    @Override
    public ImageTypeSpecifier getRawImageType(int imageIndex) throws IOException {
        return reader.getRawImageType(imageIndex);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return reader.getImageTypes(imageIndex);
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return reader.getDefaultReadParam();
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return reader.getStreamMetadata();
    }

    @Override
    public IIOMetadata getStreamMetadata(String formatName, Set<String> nodeNames) throws IOException {
        return reader.getStreamMetadata(formatName, nodeNames);
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        return reader.getImageMetadata(imageIndex);
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex, String formatName, Set<String> nodeNames) throws IOException {
        return reader.getImageMetadata(imageIndex, formatName, nodeNames);
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        return reader.read(imageIndex, param);
    }

    @Override
    public boolean canReadRaster() {
        return reader.canReadRaster();
    }

    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        return reader.readRaster(imageIndex, param);
    }

    @Override
    public boolean isImageTiled(int imageIndex) throws IOException {
        return reader.isImageTiled(imageIndex);
    }

    @Override
    public int getTileWidth(int imageIndex) throws IOException {
        return reader.getTileWidth(imageIndex);
    }

    @Override
    public int getTileHeight(int imageIndex) throws IOException {
        return reader.getTileHeight(imageIndex);
    }

    @Override
    public int getTileGridXOffset(int imageIndex) throws IOException {
        return reader.getTileGridXOffset(imageIndex);
    }

    @Override
    public int getTileGridYOffset(int imageIndex) throws IOException {
        return reader.getTileGridYOffset(imageIndex);
    }

    @Override
    public BufferedImage readTile(int imageIndex, int tileX, int tileY) throws IOException {
        return reader.readTile(imageIndex, tileX, tileY);
    }

    @Override
    public Raster readTileRaster(int imageIndex, int tileX, int tileY) throws IOException {
        return reader.readTileRaster(imageIndex, tileX, tileY);
    }

    @Override
    public RenderedImage readAsRenderedImage(int imageIndex, ImageReadParam param) throws IOException {
        return reader.readAsRenderedImage(imageIndex, param);
    }

    @Override
    public boolean readerSupportsThumbnails() {
        return reader.readerSupportsThumbnails();
    }

    @Override
    public int getNumThumbnails(int imageIndex) throws IOException {
        return reader.getNumThumbnails(imageIndex);
    }

    @Override
    public int getThumbnailWidth(int imageIndex, int thumbnailIndex) throws IOException {
        return reader.getThumbnailWidth(imageIndex, thumbnailIndex);
    }

    @Override
    public int getThumbnailHeight(int imageIndex, int thumbnailIndex) throws IOException {
        return reader.getThumbnailHeight(imageIndex, thumbnailIndex);
    }

    @Override
    public BufferedImage readThumbnail(int imageIndex, int thumbnailIndex) throws IOException {
        return reader.readThumbnail(imageIndex, thumbnailIndex);
    }

    @Override
    public synchronized void abort() {
        // The delegate is told first so that a read running inside it can stop; super.abort then
        // sets the proxy's own flag so that abortRequested on the proxy also reports true.
        reader.abort();
        super.abort();
    }

    @Override
    public void addIIOReadWarningListener(IIOReadWarningListener listener) {
        // Listeners are registered on the wrapped reader, not in the proxy's inherited lists, so
        // they hear the events the delegate raises while it decodes; the remove methods below act
        // on those same lists.
        reader.addIIOReadWarningListener(listener);
    }

    @Override
    public void removeIIOReadWarningListener(IIOReadWarningListener listener) {
        reader.removeIIOReadWarningListener(listener);
    }

    @Override
    public void removeAllIIOReadWarningListeners() {
        reader.removeAllIIOReadWarningListeners();
    }

    @Override
    public void addIIOReadProgressListener(IIOReadProgressListener listener) {
        reader.addIIOReadProgressListener(listener);
    }

    @Override
    public void removeIIOReadProgressListener(IIOReadProgressListener listener) {
        reader.removeIIOReadProgressListener(listener);
    }

    @Override
    public void removeAllIIOReadProgressListeners() {
        reader.removeAllIIOReadProgressListeners();
    }

    @Override
    public void addIIOReadUpdateListener(IIOReadUpdateListener listener) {
        reader.addIIOReadUpdateListener(listener);
    }

    @Override
    public void removeIIOReadUpdateListener(IIOReadUpdateListener listener) {
        reader.removeIIOReadUpdateListener(listener);
    }

    @Override
    public void removeAllIIOReadUpdateListeners() {
        reader.removeAllIIOReadUpdateListeners();
    }

    @Override
    public void reset() {
        reader.reset();
        // The inherited reset is not called, so the proxy's own abort flag, set by abort above,
        // has to be cleared here or it would stay set after the delegate is reset.
        clearAbortRequest();
    }

    @Override
    public void dispose() {
        // ImageReader.dispose does nothing by default, so forwarding to the delegate is all this
        // needs.
        reader.dispose();
    }
}
