package com.lantatro.crypto2;

import com.lantatro.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class PacketDataList {
	private Util util=Util.getInstance();
	
	private ArrayList list=null;
	private Hashtable map=null;
	

	private int depth=0;


	// Depth 2 nodes hold data items, other depths hold child lists
	public PacketDataList(int depth){
		this.depth=depth;
		if(depth==2){
			this.map = new Hashtable();
		}else{
			this.list = new ArrayList();
		}
	}/* end func. PacketDataList(int depth) */





	public PacketDataList(InputStream is, int encCount){
		this(0,is, encCount);
	}/* end func. PacketDataList(InputStream is, int encCount) */

	public PacketDataList(int depth, InputStream is){
		this(depth, is, Integer.MAX_VALUE);
	}/* end func. PacketDataList(int depth, InputStream is) */
	
	public PacketDataList(int depth, InputStream is, int encCount){
		this.depth=depth;
		load(is, encCount);
	}/* end func. PacketDataList(int depth, InputStream is, int encCount) */
	
	private void load(InputStream is, int encCount){
		if(depth==2){
			this.map = new Hashtable();
		}else{
			this.list = new ArrayList();
		}
		int ct=0;
		if (depth==2){
			ct=util.readInt(is);
			for(int i=0;i<ct;i++){
			  int len=util.readInt(is);
			  int type=util.readInt(is);
			  len=util.readInt(is);
			  byte[] data=util.readBytes(is,len);
			  map.put(String.valueOf(type),new DataItem(type,data));
			}/* end for int i */
		}else{
			ct=util.readInt(is);
			if(ct>encCount) ct=encCount;
			for(int i=0;i<ct;i++){
				int len=util.readInt(is);
				list.add(new PacketDataList(depth+1,is));
			}/* end for int i */
		}/* end if-else depth==2 */

	}/* end func. load(InputStream is, int encCount) */
	public int size(){ return list.size(); }
	public int getDepth(){ return depth; }

	// Returns the PacketDataList at the specified position in the list
	public PacketDataList getChild(int idx){ return (PacketDataList)list.get(idx); }

	public ArrayList getList(){
		return list;
	}/* end func. getList() */

	public DataItem getItem(int dataType){
		return (DataItem) map.get(String.valueOf(dataType));
	}/* end func. getItem(int dataType) */

	
	public byte[] findData(int dataType){
		byte[] buf=null;
		if(map!=null){
			if(map.containsKey(Integer.toString(dataType))){
				return ((DataItem)map.get(Integer.toString(dataType))).getValue();
			}
		}else if(list!=null && list.size()!=0){
				PacketDataList p = null;
				for(Iterator iter=list.iterator();iter.hasNext();){
					p=(PacketDataList)iter.next();
					buf=p.findData(dataType);
					if(buf!=null){
						return buf;
					}/*end if buf!=null */
				}/* end for iterator */
		}/* end if map!=null */
		return null;
	}/* end func. findData(int dataType) */
	
	public byte[] getData(int arrayIdx, int dataType){
		if(list!=null && list.size()>arrayIdx){
			return ((PacketDataList)list.get(arrayIdx)).findData(dataType);
		}/*end if list!=null */
		return null;
	}/* end func. getData(int arrayIdx, int dataType) */
	
	public void clear(){
		if(list!=null){
			for(Iterator iter=list.iterator();iter.hasNext();){
				((PacketDataList)iter.next()).clear();
			}/* end for iterator */
			list.clear();
		}/* end if list!=null */
		if(map!=null){
			map.clear();
		}
	}/* end func. clear() */



	// Inserts the specified element at the end of this list(leaf node)
	public void add(PacketDataList packetDataList) {
		add(-1,packetDataList);
	}/* end func. add(PacketDataList packetDataList) */	

	// Inserts the specified element at the specified position in the list
	public void add(int index, PacketDataList packetDataList) {
		if(list!=null){
			PacketDataList tmpPacketDataList = null;
			if (depth<packetDataList.getDepth()-1){
				if(list.isEmpty()){
					tmpPacketDataList = new PacketDataList(depth+1);
					tmpPacketDataList.add(packetDataList);
					list.add(tmpPacketDataList);
				}else{
					tmpPacketDataList=(PacketDataList)list.get(list.size()-1);
					tmpPacketDataList.add(packetDataList);
				}/* end if-else list.isEmpty()*/
			}else if (depth==packetDataList.getDepth()-1){
					if (index==-1)
						list.add(packetDataList);
					else
						list.add(index,packetDataList);
			}/* end if depth<packetDataList.getDepth() */		
		}/*end if list!=null */	
	}/* end func. add(int index, PacketDataList packetDataList) */	



}
