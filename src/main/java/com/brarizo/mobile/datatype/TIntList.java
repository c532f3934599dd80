/*
 * Wraps three ints as a JSON array string in the order given, so 1, 2, 3 becomes "[1,2,3]"; the
 * catch only logs.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public class TIntList {
    JSONArray json;

    public TIntList(int i1, int i2, int i3) {
        json = new JSONArray();
        try {
        json.put(i1);
        json.put(i2);
        json.put(i3);
        } catch (Exception e) {
            BFDLog.e("your params error");
        }
    }

    public String getValue() {
        if (json != null) {
            return json.toString();
        } else {
            return null;
        }
    }
}
