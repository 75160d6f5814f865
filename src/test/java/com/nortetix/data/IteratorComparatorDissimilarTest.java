/*
 * Checks the ordered merge in IteratorComparatorDissimilar through a Recorder subclass that pairs
 * Integer items with String items by their text. Recorder turns each callback into a short event
 * string and feeds its return value back, so the tests can assert both the merge order and an
 * early stop. detectMissingItems drives the walk, and the tests check which callbacks fire, in
 * what order, and which inputs are refused.
 */
package com.nortetix.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IteratorComparatorDissimilarTest
{
    /** Compares numbers with their text, recording each callback. */
    private static class Recorder extends IteratorComparatorDissimilar<Integer, String>
    {
        /**
         * Events in callback order: "A" plus the value for an item only in the Integer list, "B"
         * plus the text for an item only in the String list, "=" plus the text for a match.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The default Integer.MAX_VALUE lets every callback return true, so the walk runs to the
         * end of both lists.
         */
        int stopAfter = Integer.MAX_VALUE;

        @Override
        protected boolean itemsAreEqual(Integer a, String b)
        {
            return a.toString().equals(b);
        }

        /**
         * Returning false once the event count reaches stopAfter is how the tests make a callback
         * ask the walk to stop.
         */
        private boolean record(String event)
        {
            events.add(event);
            return events.size() < stopAfter;
        }

        @Override
        protected boolean foundExtraItemA(Integer a)
        {
            return record("A" + a);
        }

        @Override
        protected boolean foundExtraItemB(String b)
        {
            return record("B" + b);
        }

        @Override
        protected boolean foundMatchingItems(Integer a, String b)
        {
            return record("=" + b);
        }

        List<String> compare(List<Integer> a, List<String> b)
        {
            // Each call adds to the same events list, so each test uses a fresh Recorder.
            detectMissingItems(a.iterator(), b.iterator(), false);
            return events;
        }
    }

    @Test
    void reportsMatchesAndEachSidesExtras()
    {
        // Both lists ascend, so the walk interleaves them: "0" only in B, 1 matches, 2 only in A,
        // 4 matches, and so on up to "8", which is left over in B.
        List<String> events = new Recorder().compare(Arrays.asList(1, 2, 4, 5, 7), Arrays.asList("0", "1", "4", "6", "7", "8"));
        assertEquals(List.of("B0", "=1", "A2", "=4", "A5", "B6", "=7", "B8"), events);
    }

    @Test
    void callbackReturningFalseStops()
    {
        Recorder recorder = new Recorder();
        recorder.stopAfter = 2;
        // With stopAfter 2, "=1" leaves a count of 1 (1 < 2, go on) and "A2" leaves 2 (2 < 2 is
        // false), so "3" is never reached.
        assertEquals(List.of("=1", "A2"), recorder.compare(Arrays.asList(1, 2, 3), Arrays.asList("1", "3")));
    }

    @Test
    void crossedOrdersAndNullsAreRefused()
    {
        // The first case has B descending and the second has a null in A; each is expected to
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Recorder().compare(Arrays.asList(1, 2), Arrays.asList("2", "1")));
        assertThrows(IllegalArgumentException.class, () -> new Recorder().compare(Arrays.asList(1, null), Arrays.asList("1", "2")));
    }
}
