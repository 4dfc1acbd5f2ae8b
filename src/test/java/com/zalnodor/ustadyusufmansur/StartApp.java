package com.zalnodor.ustadyusufmansur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalnodor.ustadyusufmansur.stub.StubServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: `mvn -B test -Dtest=StartApp [-Dscreen=Name]` launches the named screen (default:
 * each launcher screen in turn) as a user would, with the stub server up and the phone's storage
 * mounted, acts as the phone for the app's services, then
 * prints what the screen shows and writes target/Name.png; a podcast's first episode follows. Not
 * part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String[] LAUNCHERS = {"Audio56182", "Podcast36979", "Podcast36980"};

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's media player: every track plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        StubServer server = new StubServer();
        server.start();
        for (String name : screen.isEmpty() ? LAUNCHERS : new String[] {screen}) {
            Phone phone = new Phone();
            phone.bindable(AudioService.class, "com.zalnodor.ustadyusufmansur.audio.action.START",
                    "com.zalnodor.ustadyusufmansur.audio.action.PLAY");
            phone.bindable(AudioCacheService.class, "com.zalnodor.ustadyusufmansur.AudioCache.action.START");
            Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            phone.settle(Long.getLong("settle", 3000));
            show(activity, "target/" + name + ".png");
            // A list whose rows open a screen (a podcast's episodes): the first row's screen too
            View list = activity.findViewById(R.id.recycler);
            if (list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0) {
                ((ViewGroup) list).getChildAt(0).performClick();
                Activity next = phone.nextActivity();
                if (next != null) {
                    phone.settle(Long.getLong("settle", 3000));
                    show(next, "target/" + next.getClass().getSimpleName() + ".png");
                }
            }
        }
        server.stop();
    }

    /** Prints the toolbar title and every shown text, then draws the screen to a PNG. */
    static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "[toolbar] " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
