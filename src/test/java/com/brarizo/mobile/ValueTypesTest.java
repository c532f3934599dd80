/*
 * Checks that each value type turns its parallel arrays into compact JSON through getValue, and
 * that getValue returns null when an array is null or the arrays differ in length.
 */
package com.brarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarizo.mobile.datatype.TBuyList;
import com.brarizo.mobile.datatype.TCoordList;
import com.brarizo.mobile.datatype.TIntList;
import com.brarizo.mobile.datatype.TIntPair;
import com.brarizo.mobile.datatype.TIntPairList;
import com.brarizo.mobile.datatype.TJsonPtree;
import com.brarizo.mobile.datatype.TStrIntList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {
    @Test
    public void goodInputGivesJson() {
        // One item with price 1.5 and count 2 becomes a single object keyed i, p and n.
        assertEquals("[{\"i\":\"a\",\"p\":1.5,\"n\":2}]", new TBuyList(new String[] { "a" }, new double[] { 1.5 }, new int[] { 2 }).getValue());
        // Values at the same index pair up, so 1.5 and 2.5 give the pair [1.5,2.5].
        assertEquals("[[1.5,2.5]]", new TCoordList(new double[] { 1.5 }, new double[] { 2.5 }).getValue());
        assertEquals("[1,2,3]", new TIntList(1, 2, 3).getValue());
        assertEquals("[1,2]", new TIntPair(1, 2).getValue());
        // Pairs are taken across the arrays by index: {1,3} and {2,4} give [1,2] and [3,4], not
        // [1,3] and [2,4].
        assertEquals("[[1,2],[3,4]]", new TIntPairList(new int[] { 1, 3 }, new int[] { 2, 4 }).getValue());
        assertEquals("[[\"k\",\"v\"]]", new TJsonPtree(new String[] { "k" }, new String[] { "v" }).getValue());
        assertEquals("[[\"k\",1]]", new TStrIntList(new String[] { "k" }, new int[] { 1 }).getValue());
    }

    @Test
    public void badInputGivesNull() {
        // A null array gives null even when the other arrays are empty and equal in length.
        assertNull(new TBuyList(null, new double[0], new int[0]).getValue());
        // One name and one price with no counts is a length mismatch, so the result is null.
        assertNull(new TBuyList(new String[] { "a" }, new double[] { 1 }, new int[0]).getValue());
        assertNull(new TCoordList(new double[] { 1 }, new double[0]).getValue());
        assertNull(new TIntPairList(new int[] { 1 }, new int[0]).getValue());
        assertNull(new TJsonPtree(null, new String[0]).getValue());
        assertNull(new TJsonPtree(new String[] { "k" }, new String[0]).getValue());
        assertNull(new TStrIntList(null, new int[0]).getValue());
        assertNull(new TStrIntList(new String[] { "k" }, new int[0]).getValue());
    }
}
