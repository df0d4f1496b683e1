package cn.com.torsanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.com.torsanix.app.ui.activities.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): `mvn -B test -Pstart` starts the stand-in web service, launches the app from
 * LoginActivity under Robolectric and saves the login screen to target/login.png. Left out of the
 * default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, resume and visible, so the window is laid out with a size.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work posted during start-up before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = login.getWindow().getDecorView();
        // The decor view must have a width and height above 0, or createBitmap throws. NATIVE
        // graphics mode makes draw give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, the project root under Maven.
        File file = new File("target/login.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Login screen saved to " + file.getAbsolutePath()
                + "; stand-in web service on 127.0.0.1:" + server.getPort());
    }
}
