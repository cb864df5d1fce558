/*
 * Holds a type code with a byte value, copying the array on the way in and out so no caller shares
 * its buffer.
 */
package com.lantatro.crypto2;

import com.lantatro.util.Util;

public class DataItem {
	private Util util=Util.getInstance();
	
	private int type;
	private byte value[];

	public DataItem(int type, byte value[]){
		this.type=type;
		if(value!=null){
			this.value=new byte[value.length];
			System.arraycopy(value, 0, this.value, 0, value.length);
		}else{
			this.value=null;
		}
		
	}/* end func. DataItem(int type, byte value[]) */

	public byte[] getValue(){
		if(value!=null){
			byte retVal[]=new byte[value.length];
			System.arraycopy(value, 0, retVal, 0, value.length);
			return retVal;
		}else{
			// A null value reads back as an empty array, never null.
			return new byte[0];
		}
	}/* end func. getValue() */
}/* end class DataItem */
