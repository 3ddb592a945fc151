/*
 * Checks Collision's static helpers against hand-worked values: a 256-step angle taken from a
 * vector, a length scaled along such an angle, the random helpers, half-open rectangle and box
 * overlap, and a strike area that turns with the facing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CollisionTest {

    @Test
    public void angleOfAxesDiagonalsAndOrigin() {
        // A full turn is 256 steps, so each axis is a multiple of 64 and each diagonal lies
        // halfway between two axes, 32 past one.
        assertEquals(0, Collision.angleOf(5, 0));
        assertEquals(64, Collision.angleOf(0, 5));
        assertEquals(128, Collision.angleOf(-5, 0));
        assertEquals(192, Collision.angleOf(0, -5));
        assertEquals(32, Collision.angleOf(7, 7));
        assertEquals(96, Collision.angleOf(-7, 7));
        assertEquals(160, Collision.angleOf(-7, -7));
        assertEquals(224, Collision.angleOf(7, -7));
        // The zero vector has no direction and yields 0.
        assertEquals(0, Collision.angleOf(0, 0));
        assertEquals(0, Collision.angleOf(1000, -1)); // wraps to 0, not 256
    }

    @Test
    public void scaleOnAxes() {
        assertEquals(10, Collision.scaleX(10, 0));
        assertEquals(0, Collision.scaleY(10, 0));
        assertEquals(0, Collision.scaleX(10, 64));
        assertEquals(10, Collision.scaleY(10, 64));
        assertEquals(-10, Collision.scaleX(10, 128));
        assertEquals(-10, Collision.scaleY(10, 192));
        // 32 steps is an eighth of a turn, so 100 scales to 100 × cos 45° ≈ 70.7, rounded to 71.
        assertEquals(71, Collision.scaleX(100, 32));
    }

    @Test
    public void randomBounds() {
        boolean[] seenInt = new boolean[4];
        boolean[] seenRange = new boolean[3];
        // With 2000 draws, a value missing by chance is vanishingly unlikely, so an unseen index
        // points to a wrong bound.
        for (int i = 0; i < 2000; i++) {
            assertFalse(Collision.rollPercent(0));
            assertFalse(Collision.rollPercent(-1));
            assertTrue(Collision.rollPercent(100));
            seenInt[Collision.randomInt(4)] = true;
            // range includes both ends: 3..5 gives three values, indexed here from 0.
            seenRange[Collision.range(3, 5) - 3] = true;
            assertEquals(7, Collision.range(7, 7));
        }
        for (int i = 0; i < 4; i++) assertTrue(seenInt[i]);
        for (int i = 0; i < 3; i++) assertTrue(seenRange[i]);
        assertEquals(0, Collision.randomInt(0));
        assertEquals(0, Collision.randomInt(-3));
    }

    @Test
    public void pointInRectIsHalfOpen() {
        // The left and top edges count as inside, but x 30 and y 40 do not, so the last two
        // arguments are exclusive far edges, not a width and height.
        assertTrue(Collision.pointInRect(10, 20, 10, 20, 30, 40));
        assertFalse(Collision.pointInRect(30, 25, 10, 20, 30, 40));
        assertFalse(Collision.pointInRect(15, 40, 10, 20, 30, 40));
        assertFalse(Collision.pointInRect(9, 25, 10, 20, 30, 40));
    }

    @Test
    public void hitsBoxEdgesAndEmptyBox() {
        // Boxes are {x1, y1, x2, y2}. Boxes that only share an edge do not hit, and a zero-area
        // box hits nothing in either argument position.
        short[] a = {0, 0, 10, 10};
        assertTrue(Collision.hitsBox(a, new short[] {9, 9, 20, 20}));
        assertFalse(Collision.hitsBox(a, new short[] {10, 0, 20, 10}));
        assertFalse(Collision.hitsBox(a, new short[] {0, 10, 10, 20}));
        assertFalse(Collision.hitsBox(a, new short[] {5, 5, 5, 5}));
        assertFalse(Collision.hitsBox(new short[] {0, 0, 0, 0}, a));
    }

    @Test
    public void inConeForFourFacings() {
        // width 10 across, reach 30 along, actor at (100,100)
        assertTrue(Collision.inCone(0, 100, 100, 10, 30, 130, 105));
        // Facing 0 points along +x: (130,105) is 30 ahead and 5 across, both limits inclusive. A
        // point 31 ahead, 1 behind or 6 across is outside.
        assertFalse(Collision.inCone(0, 100, 100, 10, 30, 131, 100));
        assertFalse(Collision.inCone(0, 100, 100, 10, 30, 99, 100));
        assertFalse(Collision.inCone(0, 100, 100, 10, 30, 110, 106));
        assertTrue(Collision.inCone(64, 100, 100, 10, 30, 95, 130));
        assertFalse(Collision.inCone(64, 100, 100, 10, 30, 100, 90));
        assertTrue(Collision.inCone(128, 100, 100, 10, 30, 70, 100));
        assertFalse(Collision.inCone(128, 100, 100, 10, 30, 110, 100));
        assertTrue(Collision.inCone(192, 100, 100, 10, 30, 100, 70));
        assertFalse(Collision.inCone(192, 100, 100, 10, 30, 100, 110));
    }
}
