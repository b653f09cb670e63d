/*
 * Pins the results of the short-named static methods of the package's Objects class to fixed
 * values with JUnit. Each test is a list of direct assertions with no shared state.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Runs without Guava on the class path (surefire execution "plain"), so this is the tree's Objects. */
public class ObjectsTest {

    static class Point {
    }

    @Test
    public void equalityAndHash() {
        assertTrue(Objects.a("a", new String("a")));
        assertTrue(Objects.a(null, null));
        assertFalse(Objects.a("a", null));
        assertFalse(Objects.a(null, "a"));
        // The expected hash comes from Arrays.hashCode over the same three values, boxed as
        // String, Integer and Long in that order.
        assertEquals(Arrays.hashCode(new Object[] {"a", 1, 2L}), Objects.a("a", 1, 2L));
        assertEquals("b", Objects.b(null, "b"));
    }

    @Test
    public void toStringHelperNamesTheClassAndListsValues() {
        String s = Objects.a(new Point()).a("x", 1).a("y", (Object) null).a("z").a("n", 5L).toString();
        assertEquals("Point{x=1, y=null, z, n=5}", s);
        assertEquals("ObjectsTest{}", Objects.a(ObjectsTest.class).toString());
    }
}
