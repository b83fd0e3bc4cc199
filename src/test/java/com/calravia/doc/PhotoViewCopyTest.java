package com.calravia.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.calravia.theme.Theme;
import com.calravia.theme.Themes;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A page given another template keeps its photos where they were placed.
 */
class PhotoViewCopyTest {

    @Test
    void copiedViewKeepsItsSizeSoItsPlacementCanBeRead() {
        Theme theme = Themes.getThemes(PhotoViewCopyTest.class.getClassLoader()).iterator().next();
        Page page = new Page(theme.getTemplate("photo-text"));
        Photo.View view = page.getPhotoViewList().get(0);
        view.setSize(480, 495);
        view.setPhoto(new Photo(new File("p1"), "multires.svg", "thumbnail.png", 1600, 1200));
        view.setOrientation(view.getOrientation().rotate270());
        view.setScale(1.5);
        view.setOffset(40, -30);

        Photo.View copy = new Page(page.getTemplate(), page).getPhotoViewList().get(0);

        assertNotSame(view, copy);
        assertEquals(view.getTransform(), copy.getTransform());
        assertEquals(view.getOffset(), copy.getOffset());
    }
}
