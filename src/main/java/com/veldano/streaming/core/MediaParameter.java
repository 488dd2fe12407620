package com.veldano.streaming.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//Represents the SDP "a=fmtp:" attribute
public class MediaParameter {
	
    public MediaParameter() {
        formatId = "0";
        parameters = new HashMap<String, String>();
    }

    /**
     * Expects "96 key=val; key2=val2". Input without a space throws an exception on parts[1].
     * Items lacking "=" are skipped.
     */
    public MediaParameter(String chunk) {
        formatId = "0";
        parameters = new HashMap<String, String>();
        String[] parts = chunk.split("( )",2);  //set 2 limit so "=" in parameters is not split
        formatId = parts[0];
        String[] parts2 = parts[1].split(";");
        int l = parts2.length;
        for(int i = 0; i < l; i++) {
            // A limit of 2 keeps "=" inside values, for example base64 text ending in "==".
            String[] keyval = parts2[i].split("=",2);
            if (keyval.length < 2) continue;
            String key = keyval[0].trim();   //trim white space
            String val = keyval[1].trim();
            parameters.put(key, val);
        }
    }

    /**
     * Entry order follows the HashMap. Every pair, including the last, ends with "; ".
     */
    public String toString() {
        if (parameters.isEmpty()) return "";
        
        String ret = "a=fmtp:" + formatId.trim() + " ";
        
        for (Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            ret += "" + key + "=" + val + "; ";
        }
        
        return ret;
    }

    public String formatId; //payload type the parameters belong to
    public Map<String, String> parameters; //map with defined keys and its associate values

}
