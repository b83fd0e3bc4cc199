/*
 * Maps reader and writer progress callbacks onto one 0 to 100 scale. The reader's imageStarted
 * must come first: it fills work with one weight for the read and one per pyramid level, then
 * resets done and step. Each progress call adds a fraction of the current step's weight to done.
 * Each complete adds the whole weight and moves to the next step. When the thumbnail's writer
 * starts, step jumps to the last slot, so any levels before it count as finished.
 */
package com.calravia.image;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.swing.BoundedRangeModel;

/**
 * Shows the progress of a {@link PhotoBuilder} in a BoundedRangeModel, from 0
 * to 100. Reading the image and writing each level of its pyramid, down to
 * the thumbnail, are steps weighted by their pixel counts. Levels whose
 * writer reports nothing are passed over when the thumbnail's write starts.
 */
public class PyramidProgressAdapter implements IIOReadProgressListener, IIOWriteProgressListener {
    private final BoundedRangeModel model;
    /**
     * Pixel weight of each step, with index 0 the read and then one per pyramid level. The last
     * slot is the step used for the thumbnail.
     */
    private long[] work;
    private long total;
    private long done;
    private int step;

    public PyramidProgressAdapter(BoundedRangeModel model) {
        this.model = model;
    }

    private void setProgress(long progress) {
        // The product is taken in long before dividing, so precision holds for large images. It is
        // then cast to an int percentage.
        model.setValue((int) (100 * progress / total));
    }

    private void progress(float percentageDone) {
        // For example, a step weighing 1,000,000 at 25% reports done plus 250,000.
        setProgress(done + (long) (work[step] * percentageDone / 100));
    }

    private void complete() {
        // Post-increment adds the finished step's weight, then advances, so the next callbacks
        // weigh the next step.
        done += work[step++];
        setProgress(done);
    }

    @Override
    public void imageStarted(ImageReader source, int imageIndex) {
        int w, h;
        try {
            w = source.getWidth(imageIndex);
            h = source.getHeight(imageIndex);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int levels = ImageUtils.getPyramidLevels(w, h, PhotoBuilder.TILE_SIZE, PhotoBuilder.TILE_SIZE);
        work = new long[levels + 1];
        // The read weighs the full pixel count, and so does the first level. For example, a
        // 4000x3000 image with 3 levels gives weights 12M, 12M, 3M and 750,000, for a total of
        // 27.75M.
        work[0] = total = (long) w * h;
        for (int i = 1; i <= levels; i++) {
            work[i] = (long) w * h;
            total += work[i];
            // Halving rounds up, so an odd side of 3 becomes 2.
            w = (w + 1) / 2;
            h = (h + 1) / 2;
        }
        done = 0;
        step = 0;
        setProgress(0);
    }

    @Override
    public void imageProgress(ImageReader source, float percentageDone) {
        progress(percentageDone);
    }

    @Override
    public void imageComplete(ImageReader source) {
        complete();
    }

    @Override
    public void imageStarted(ImageWriter source, int imageIndex) {
        // the JDK's TIFF writer reports nothing, so the thumbnail is told by its format
        if (Arrays.asList(source.getOriginatingProvider().getFormatNames())
            .contains(PhotoBuilder.THUMBNAIL_FORMAT)) {
            step = work.length - 1;
            // Everything before the last step counts as done, so progress resumes from there even
            // when earlier level writes reported nothing.
            done = total - work[step];
        }
    }

    @Override
    public void imageProgress(ImageWriter source, float percentageDone) {
        progress(percentageDone);
    }

    @Override
    public void imageComplete(ImageWriter source) {
        complete();
    }

    @Override
    public void sequenceStarted(ImageReader source, int minIndex) {
    }

    @Override
    public void sequenceComplete(ImageReader source) {
    }

    @Override
    public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
    }

    @Override
    public void thumbnailProgress(ImageReader source, float percentageDone) {
    }

    @Override
    public void thumbnailComplete(ImageReader source) {
    }

    @Override
    public void readAborted(ImageReader source) {
    }

    @Override
    public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {
    }

    @Override
    public void thumbnailProgress(ImageWriter source, float percentageDone) {
    }

    @Override
    public void thumbnailComplete(ImageWriter source) {
    }

    @Override
    public void writeAborted(ImageWriter source) {
    }
}
