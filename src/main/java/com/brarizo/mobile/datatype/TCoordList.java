/*
 * Pairs latitude and longitude arrays index by index into a JSON array of two-element arrays,
 * returned as a string, or null when the lengths differ.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;
import org.json.JSONException;

public class TCoordList {
    private JSONArray json;
    public TCoordList(double[] lati, double[] longi){
        if(lati.length!=longi.length){
            BFDLog.e("your Array length is different");
        }else{
            json=new JSONArray();
            for(int i=0;i<lati.length;i++){
                // The try wraps each pair, so a pair whose put throws is skipped and the loop goes
                // on. For example, lati {1.5} and longi {2.5} give [[1.5,2.5]].
                try {
                    JSONArray array=new JSONArray();
                    array.put(lati[i]);
                    array.put(longi[i]);
                    json.put(array);
                } catch (JSONException e) {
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
