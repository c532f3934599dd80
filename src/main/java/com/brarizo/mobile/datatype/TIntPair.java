/*
 * Holds two ints as a two-element JSON array and returns its text, so TIntPair(4, 7).getValue()
 * yields "[4,7]"; the catch only logs.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public  class TIntPair{
    JSONArray json;
    public TIntPair(int i1, int i2){
        json=new JSONArray();
        try {
            json.put(i1);
            json.put(i2);
        } catch (Exception e) {
            BFDLog.e("your params error");
        }
    }
    public String getValue(){
        if(json!=null){
            return json.toString();
        }else {
            return null;
        }
    }
}
