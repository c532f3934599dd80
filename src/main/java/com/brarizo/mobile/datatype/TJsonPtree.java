/*
 * Builds a JSON array of [key, value] string pairs from two parallel arrays and returns its text.
 * A null array or unequal lengths only log, which leaves getValue returning null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public class TJsonPtree {
    private JSONArray json;
    public TJsonPtree(String[] keys, String[] values){
        if(keys==null||values==null){
            BFDLog.e("your params null");
        }else if(keys.length!=values.length){
            BFDLog.e("your Array length is different");
        }else{
            json=new JSONArray();
            // Order follows the arrays, and duplicate keys stay as separate pairs: keys {"k","k"}
            // with values {"1","2"} give [["k","1"],["k","2"]].
            for(int i=0;i<keys.length;i++){
                JSONArray array=new JSONArray();
                try {
                    array.put(keys[i]);
                    array.put(values[i]);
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
