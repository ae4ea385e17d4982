/*
 * Checks IMGShapeTrack geometry: the arrow outline and shaft hit test, rect and oval bounds with
 * edge hits and corner or side dragging, and newTrack, reset and the short-drag check. setUp loads
 * the arrow settings before each test, and draw sets the shape before recording a begin point and
 * a move point.
 */
package me.alnerix.imaging.core.shape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMGShapeTrackTest {
    private IMGShapeTrack track;

    @Before
    public void setUp() {
        track = new IMGShapeTrack();
        track.initArrowConfig(RuntimeEnvironment.getApplication());
    }

    private void draw(IMGShape shape, float bx, float by, float ex, float ey) {
        track.setShape(shape);
        track.onBegin(bx, by);
        track.onMove(ex, ey);
    }

    @Test
    public void arrowHasTheStatedOutlineAndIsHitOnItsShaft() {
        draw(IMGShape.ARROW, 0, 0, 100, 0);

        // approximate returns triples of fraction, x and y; the x and y of the first six points,
        // rounded, are the outline's corners.
        float[] approx = track.arrowPath.approximate(0.5f);
        float[] corners = new float[12];
        for (int i = 0; i < 6; i++) {
            corners[2 * i] = Math.round(approx[3 * i + 1]);
            corners[2 * i + 1] = Math.round(approx[3 * i + 2]);
        }
        // For a 100-long arrow along x, the outline runs (0,0), (77,-5), (77,-11), (100,0),
        // (77,11), (77,5). The head starts at x 77 and is 11 wide each side; the shaft is 5 wide
        // each side.
        assertArrayEquals(new float[]{0, 0, 77, -5, 77, -11, 100, 0, 77, 11, 77, 5}, corners, 0);
        assertEquals(new RectF(0, 0, 100, 0), track.rectF);
        // (50,5) lies on the shaft's edge and hits; (50,40) lies far off it and misses.
        assertTrue(track.isRegion(50, 5));
        assertFalse(track.isRegion(50, 40));
    }

    @Test
    public void rectSpansItsPointsIsHitOnItsEdgesAndDragsOneCorner() {
        // Drawn backwards from (100,80) to (20,10), the rect still comes out ordered as left 20,
        // top 10, right 100, bottom 80.
        draw(IMGShape.RECT, 100, 80, 20, 10);
        assertEquals(new RectF(20, 10, 100, 80), track.rectF);
        // (20,45) is on the left edge and hits; (60,45), the centre, misses, so only the outline
        // counts.
        assertTrue(track.isRegion(20, 45));
        assertFalse(track.isRegion(60, 45));

        assertFalse(track.isScale(60, 45));
        // the corner at (end x, begin y)
        assertTrue(track.isScale(20, 80));
        // Dragging the corner (20,80) to (0,90) moves left to 0 and bottom to 90; top and right
        // stay put.
        track.onScale(0, 90);
        assertEquals(new RectF(0, 10, 100, 90), track.rectF);
    }

    @Test
    public void ovalDragsOneSideByItsMidpoint() {
        draw(IMGShape.OVAL, 0, 0, 100, 60);
        // (50,60) is the oval's bottom point and hits; its centre (50,30) misses.
        assertTrue(track.isRegion(50, 60));
        assertFalse(track.isRegion(50, 30));

        // (100,30) is the right side's midpoint, so dragging it to (120,35) moves only the right
        // edge to 120 and ignores the y change.
        assertTrue(track.isScale(100, 30));
        track.onScale(120, 35);
        assertEquals(new RectF(0, 0, 120, 60), track.rectF);
    }

    @Test
    public void newTrackCopiesResetEmptiesAndShortDragIsNotStandard() {
        draw(IMGShape.RECT, 10, 10, 90, 50);
        track.setColor(Color.RED);
        IMGShapeTrack copy = track.newTrack();
        assertEquals(IMGShape.RECT, copy.shape);
        assertEquals(Color.RED, copy.color);
        assertEquals(track.rectF, copy.rectF);
        assertFalse(copy.isNotStandard());

        track.reset();
        assertTrue(track.isEmpty());
        assertFalse(copy.isEmpty());

        // A 5 by 5 drag counts as not standard, while the 80 by 40 rect above does not.
        draw(IMGShape.RECT, 10, 10, 15, 15);
        assertTrue(track.isNotStandard());
    }
}
