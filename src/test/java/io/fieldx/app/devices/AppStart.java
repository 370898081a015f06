/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints the visible
 * view tree to standard output and writes a PNG of the whole window. The server runs throughout
 * the launch, keeping its data under target/server-data, and is stopped in the finally block.
 */
package io.fieldx.app.devices;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.FieldXServerStub;

/**
 * The app's start in its host (README): Robolectric boots the app from its manifest, the server
 * stand-in listens on 127.0.0.1:8765, and the launcher screen is printed and saved as
 * target/screenshot.png. Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        FieldXServerStub server = FieldXServerStub.start(8765, new File("target/server-data"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class comes from the manifest's launch intent, so it is loaded by name;
            // asSubclass throws ClassCastException if it is not an Activity.
            Class<? extends Activity> screen =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible, so the decor
            // view is laid out and has a size for the bitmap.
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Screen: " + screen.getName() + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            print(activity.findViewById(android.R.id.content), "  ");
            // Sized from the decor view, which includes the window decoration, while the printed
            // tree starts at the content view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File shot = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot.getPath());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints depth first, indenting two more spaces per level, and skips a view that is not
     * VISIBLE together with its whole subtree. TextViews add their text and hint, with a null hint
     * printed as empty, and disabled views are marked.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" text=\"").append(text.getText()).append("\" hint=\"")
                    .append(text.getHint() == null ? "" : text.getHint()).append('"');
        }
        line.append(view.isEnabled() ? "" : " (disabled)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
