/*
 * Checks Slice paging on a five-element list, and checks how ObjectUtils.appliedComparator and
 * negate order strings by a Function that maps each string to its length or to null.
 */
package com.ralnoro.dm.model.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The paging and sorting rules that the MDM searches rest on.
 */
public class ModelUtilTest {

    @Test
    public void sliceKeepsThePageClippedToTheList() {
        List<Integer> all = Arrays.asList(0, 1, 2, 3, 4);
        assertEquals(Arrays.asList(2, 3), new Slice<Integer>(all, 2, 2).getItems());
        // From 3, pageSize 10 is clipped to 5 - 3 = 2 elements.
        assertEquals(Arrays.asList(3, 4), new Slice<Integer>(all, 3, 10).getItems());
        // Start 7 is clipped to 5, so the page is empty while totalSize still counts all 5.
        assertEquals(Collections.emptyList(), new Slice<Integer>(all, 7, 2).getItems());
        assertEquals(5, new Slice<Integer>(all, 7, 2).getTotalSize());
    }

    @Test
    public void appliedComparatorSortsNullValuesFirstAndNegateReverses() {
        Function<Integer, String> length = new Function<Integer, String>() {
            @Override
            public Integer eval(String s) {
                // "-" maps to null, so it sorts first, and last once negated.
                return s.startsWith("-") ? null : s.length();
            }
        };
        List<String> values = new ArrayList<String>(Arrays.asList("ccc", "-", "a", "bb"));
        Collections.sort(values, ObjectUtils.appliedComparator(length));
        assertEquals(Arrays.asList("-", "a", "bb", "ccc"), values);
        Collections.sort(values, ObjectUtils.negate(ObjectUtils.appliedComparator(length)));
        assertEquals(Arrays.asList("ccc", "bb", "a", "-"), values);
    }
}
