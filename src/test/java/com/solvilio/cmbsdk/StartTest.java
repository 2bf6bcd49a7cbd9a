package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.imageio.ImageIO;

/** The start as README runs it: MainActivity comes up and shows the code the camera sees. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheCodeTheCameraSees() throws Exception {
        assertEquals("Hello from the start (QR)\n", Start.run(ImageIO.read(StartTest.class.getResource("/barcode.png"))));
    }
}
