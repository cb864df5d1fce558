package com.lantatro.crypto2;

import com.lantatro.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Packet {
	private Util util=Util.getInstance();

	private static String magic="PKTHEAD";
	private static byte flags[]=new byte[2];
	private int size;
	private int msgType;
	private PacketDataList root = null;
	

	public Packet(int msgType){
		flags[0]= new Integer(0x4A).byteValue();
		this.msgType=msgType;
		root = new PacketDataList(0);
	}/* end func. Packet(int msgType) */

	public Packet(byte bytes[]){
		this(bytes, Integer.MAX_VALUE);
	}/* end func. Packet(byte bytes[]) */
	
	public Packet(byte bytes[], int encCount){
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		try{
			String tmp=util.readString(bais, 7);
			if(tmp.equals("PKTHEAD")){
				magic=tmp;
				flags=util.readBytes(bais, 2);
				size=util.readInt(bais);
				msgType=util.readInt(bais);
			}else{
				// no header: read the data from the start
				bais.close();
				bais=new ByteArrayInputStream(bytes);
			}
		}catch(Exception ex){
		}
		load(bais,encCount);
	}/* end func. Packet(byte bytes[], int encCount) */
	
	public Packet(InputStream is, int encCount){
		this(is,false, encCount);
	}/* end func. Packet(InputStream is, int encCount) */
	
	public Packet(InputStream is, boolean trans, int encCount){
		if(trans){
			magic=util.readString(is, 7);
			flags=util.readBytes(is, 2);
			size=util.readInt(is);
			msgType=util.readInt(is);
		}
		load(is, encCount);
	}/* end func. Packet(InputStream is, boolean trans, int encCount) */
	
	private void load(InputStream is, int encCount){
		root = new PacketDataList(is, encCount);
	}/* end func. load(InputStream is, int encCount) */

	
	public void clear(){
		if(root!=null){
			root.clear();
			root=null;
		}
	}/* end func. clear() */

	public void add(int index, PacketDataList child){
		root.add(index, child);
	}/* end func. add(int index, PacketDataList child) */

	public byte[] getData(int arrayIdx, int dataType){
		return root.getData(arrayIdx, dataType);
	}/* end func. getData(int arrayIdx, int dataType) */

	public int getCount(){
		return root.size();
	}/* end func. getCount() */

	public PacketDataList getDataList(int idx){
		return root.getChild(idx);
	}/* end func. getDataList(int idx) */
	
}
