/*
 * Checks that the inflater factory installed by MainActivity turns icon attributes on an ImageView
 * into an IconicsDrawable, and that the factory leaves an already tagged view untouched.
 */
package com.mikepenz.iconics.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.GenericFont;
import com.peltanex.tethering.R;
import com.peltanex.tethering.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IconFactoryTest {

    /**
     * Built once for each test instance, and torn down in finish.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void imageViewWithAnIconGetsItsDrawableOnce() {
        // A test font with the prefix "tst". It returns Typeface.DEFAULT, so no font file has to
        // exist.
        GenericFont font = new GenericFont("Test", "Tests", "tst", "test.ttf") {
            @Override
            public Typeface getTypeface(Context context) {
                return Typeface.DEFAULT;
            }
        };
        font.registerIcon("usb", 'U');
        // Registered before setup, so that "tst-usb" can be resolved when the view is created.
        Iconics.registerFont(font);

        MainActivity activity = controller.setup().get();
        // "tst-usb" is made of the font prefix and the icon name. 24px gives the pixel size read
        // by getDrawable.
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ico_icon, "tst-usb")
            .addAttribute(R.attr.ico_size, "24px")
            .build();

        // The factory that MainActivity installs on its inflater
        ImageView image = (ImageView) activity.getLayoutInflater().getFactory2()
            .onCreateView(null, "ImageView", activity, attrs);
        assertTrue(image.getDrawable() instanceof IconicsDrawable);
        assertEquals('U', ((IconicsDrawable) image.getDrawable()).getIcon().getCharacter());
        // The 24px size passes through sizePx, so the intrinsic width is 24.
        assertEquals(24, image.getDrawable().getIntrinsicWidth());

        ColorDrawable other = new ColorDrawable();
        image.setImageDrawable(other);
        // The image already carries the tag, so a fresh factory given the same attrs must return
        // it unchanged.
        View same = new IconicsFactory().onViewCreated(image, activity, attrs);
        assertSame(image, same);
        // The drawable set by hand survives, which shows that no new IconicsDrawable was applied.
        assertSame(other, image.getDrawable());
    }
}
