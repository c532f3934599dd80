/*
 * Zips string keys with int values into a JSON array of [key, value] pairs whose text getValue
 * returns. Rejected input leaves json null, so the result is null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public  class TStrIntList{
    private JSONArray json;
    public TStrIntList(String[] keys, int[] values){
        // Returning here keeps json null; the later length check only skips the build. For
        // example, keys {"a"} with values {5} give [["a",5]].
        if(keys==null){
            BFDLog.e("your params null");
            return;
        }
        if(keys.length!=values.length){
            BFDLog.e("your Array length is different");
        }else{
            json=new JSONArray();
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
