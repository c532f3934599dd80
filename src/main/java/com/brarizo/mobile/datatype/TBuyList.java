/*
 * Turns parallel arrays of item ids, prices and counts into a JSON array string with one object
 * per index. A rejected input leaves the array null, so getValue then returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class TBuyList{
    JSONArray json;
    /**
     * For items {"a"}, price {2.5}, nums {3} the value is [{"i":"a","p":2.5,"n":3}]. If a put
     * throws, the loop stops and the entries already added are kept.
     */
    public TBuyList(String[] items,double[] price,int[] nums){
        if(items==null){
            BFDLog.e("your itemId is null in TBuyList");
            return;
        }else if(items.length!=price.length || items.length!=nums.length){
            BFDLog.e("your Array length is different in TBuyList");
            return;
        }
        json=new JSONArray();
        try {
            for(int i=0;i<items.length;i++){
                JSONObject jo=new JSONObject();
                jo.put("i",items[i]);
                jo.put("p",price[i]);
                jo.put("n",nums[i]);
                json.put(jo);
            }
        } catch (JSONException e) {
            BFDLog.e("your params error in TBuylist");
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
