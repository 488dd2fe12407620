package com.veldano.streaming;

public enum R5StreamFormat {

	
	/**
	 * Use this if you do not know the format of your data. 
	 */
	UNKNOWN(0),
	
    RGB(1),
    
    YUV_PLANAR(2),
    
    YUV_BIPLANAR(3);
	
    
    protected int format = 0; 
    
    R5StreamFormat(int format) {
    	this.format = format;
	}
    
    /**
     * Returns null for codes not listed, e.g. 4.
     */
    static public R5StreamFormat getFormatFromCode(int format){
    	
    	for(R5StreamFormat checkingFormat: R5StreamFormat.values()){
    		if(checkingFormat.format == format){
    			return checkingFormat;
    		}
    	}
    	
    	return null;
    }
    
    public int value(){
    	return this.format;
    }
}
