package com.solvilio.cmbsdk;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The start (README "Start"): runs the app's launcher, MainActivity, in its host here, Robolectric.
 * It does the host's part only: grants the camera, makes the preview surface available and hands
 * the camera frames showing the image file named by -Dimage; then it prints what the text view shows.
 * Not a test (surefire's default includes skip it): mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dimage=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dimage, new File gets null and throws NullPointerException.
        System.out.print(run(ImageIO.read(new File(System.getProperty("image")))));
    }

    /** What MainActivity's text view shows once the camera has seen the image and a read was added (or after about 10 s). */
    static String run(BufferedImage image) throws Exception {
        CameraHost.setUp(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CameraHost.openCamera(activity.findViewById(R.id.scanner));
        CameraConnector connector = CameraHost.connector(activity.readerDevice);
        byte[] frame = CameraHost.frame(connector, image);
        TextView results = activity.findViewById(R.id.results);
        int before = results.length();
        // At most 200 frames. The loop stops at the first change in the text view's length, so a
        // result that leaves the length unchanged goes unseen.
        for (int i = 0; i < 200 && results.length() == before; i++) {
            CameraHost.handFrame(connector, frame);
        }
        // The text is taken before destroy tears the activity down.
        String text = results.getText().toString();
        controller.destroy();
        return text;
    }
}
