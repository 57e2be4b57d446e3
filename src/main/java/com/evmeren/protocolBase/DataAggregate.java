/*
 * Mutable holder for a public data string plus a bit count and a start position; only the count
 * and the position have accessors.
 */
package com.evmeren.protocolBase;

class DataAggregate
{
	public  String dataBuffStr;
	int bitNums ;
	int startPos; 

	
    public int getBitNums(){
    	return bitNums;
    }
    
    public void setBitNums(int num){
    	bitNums=num;
    }
    
    public int getStartPos(){
    	return startPos;
    }
    
    public void setStartPos(int pos){
    	startPos=pos;
    }

}
