/*
 * Robolectric tests, drawing with native graphics, that check how the app's custom views measure
 * and paint, that a detached recycler view drops its adapter, and which bitmap format Glide
 * decodes into. The tests share three helpers: image builds an aspect-ratio view from attributes,
 * measure sizes any view and reports the result as text, and draw paints a view into a bitmap
 * whose pixels are then read.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fully set up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The 200x100 drawable gives every built view a 2:1 picture, which the expected sizes below
     * are worked from.
     */
    private AspectRatioImageView image(String type, String parentRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioType, type)
                .addAttribute(R.attr.parentId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, parentRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    /**
     * A negative size is measured as unspecified, any other as exactly that many pixels; the "WxH"
     * text lets one assertion check both sides.
     */
    private static String measure(View view, int width, int height) {
        view.measure(width < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                height < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsPicture() {
        // Width fixed at 400 and the picture 2:1, so the height comes out as 400 / 2 = 200.
        assertEquals("400x200", measure(image("heightFromWidth", "1.0"), 400, -1));
        assertEquals("600x300", measure(image("widthFromHeight", "1.0"), -1, 300));
        // With both types and a 400x400 box, the expected result keeps the width and shrinks the
        // height to 200.
        assertEquals("400x200", measure(image("heightFromWidth|widthFromHeight", "1.0"), 400, 400));
        assertEquals("400x400", measure(image("none", "1.0"), 400, 400));

        // Half the width of the ancestor with parentId caps the box.
        AspectRatioImageView capped = image("heightFromWidth|widthFromHeight", "0.5");
        // Worked through: the parent is 300 wide, half of that is 150, and a 2:1 picture at 150
        // wide is 75 tall.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        parent.addView(capped);
        assertEquals("150x75", measure(capped, 400, 400));
    }

    @Test
    public void scrimIsDrawnOnlyOverTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // Measuring and laying out first gives the layout its 100x100 bounds, matching the bitmap
        // that draw makes.
        measure(layout, 100, 100);
        layout.layout(0, 0, 100, 100);
        assertEquals(Color.TRANSPARENT, draw(layout).getPixel(50, 5));

        // The Rect holds left 10, top 20, right 0 and bottom 30, so the top band is rows 0 to 19,
        // the bottom band rows 70 to 99, the left band columns 0 to 9, and there is no band on the
        // right.
        layout.fitSystemWindows(new Rect(10, 20, 0, 30));
        Bitmap drawn = draw(layout);
        assertEquals(Color.RED, drawn.getPixel(50, 5));
        assertEquals(Color.RED, drawn.getPixel(50, 90));
        assertEquals(Color.RED, drawn.getPixel(5, 50));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(95, 50));
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so any pixel the view leaves unpainted
     * reads as Color.TRANSPARENT.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Attaching through setContentView and then removing the view makes it go through a real
        // detach.
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod also finds non-public methods, and setAccessible lets the test call
        // the method even if it is not public.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
