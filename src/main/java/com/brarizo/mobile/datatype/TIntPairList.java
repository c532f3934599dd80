/*
 * Zips two int arrays into a JSON array of [first, second] pairs, serialized by getValue. A length
 * mismatch is logged and leaves json null, so getValue returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public class TIntPairList {
    private JSONArray json;
    public TIntPairList(int[] firsts, int[] seconds){
        if(firsts.length!=seconds.length){
            BFDLog.e("your Array length is different");
        }else{
            json=new JSONArray();
            // For example, firsts {1, 2} and seconds {3, 4} give [[1,3],[2,4]].
            for(int i=0;i<firsts.length;i++){
                JSONArray array=new JSONArray();
                try {
                    array.put(firsts[i]);
                    array.put(seconds[i]);
                    json.put(array);
                } catch (Exception e) {
                    BFDLog.e("your params error");
                }
            }
        }
    }
    public String getValue(){
        if(json!=null){
            return json.toString();
        }else{
            return null;
        }
    }
}
