/*
 * Checks the AR engine's marker rule on one frame: a solid rectangle of luma 7, painted into the Y
 * plane of a frame that is otherwise background, is found as marker 7, and its inclusive bounding
 * box comes back as the corners.
 */
package rims.swocwl.arlib;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Point;

import com.fujitsu.interstage.ar.mobileclient.android.detect.ArEngine;

import java.util.Arrays;

import org.junit.Test;

/** The AR engine stand-in's rule, which the measurement rests on. */
public class ArEngineRuleTest {

    @Test
    public void rectangleOfLumaSevenIsMarkerSevenWithItsCorners() {
        int w = 64;
        byte[] frame = new byte[w * 48 * 3 / 2];
        // Luma 200 is above 100, the highest marker id, so these pixels never count as a marker.
        Arrays.fill(frame, (byte) 200);
        for (int y = 10; y < 30; y++) {
            // Rows 10 to 29 and columns 20 to 49 give a 30x20 box of 600 pixels, all of luma 7, so
            // corners (20,10) to (49,29) are expected.
            Arrays.fill(frame, y * w + 20, y * w + 50, (byte) 7);
        }
        ArEngine engine = ArEngine.getInstance();
        assertArrayEquals(new long[] {7}, engine.callFindMarkers(w, 48, frame));
        assertArrayEquals(new Point[] {new Point(20, 10), new Point(49, 10), new Point(49, 29),
                new Point(20, 29)}, engine.callGetRectCorners(7));
    }
}
