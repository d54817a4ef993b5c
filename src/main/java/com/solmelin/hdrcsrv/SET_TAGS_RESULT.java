/*
 * Wraps a two-dimensional int table; SetSize replaces it with a zero-filled cx-by-cy array.
 */
package com.solmelin.hdrcsrv;

public class SET_TAGS_RESULT {
    public int[][] arrData;

    public void SetSize(int cx, int cy) {
        arrData = new int[cx][cy];
    }
}
