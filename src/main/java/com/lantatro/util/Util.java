package com.lantatro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Utilities
 *
 */
public final class Util{
	private Util(){ }
	private static class UtilHolder {
		public static Util instance=new Util();
	}
	public static Util getInstance(){
		return UtilHolder.instance;
	}/* end func. getInstance() */

	/**
	 * Reads Strings from the InputStream
	 * @param is
	 * @param length
	 * @return
	 */
	public String readString(InputStream is, int length){
		return new String(readBytes(is, length));
	}/* end func. readString(InputStream is, int length) */

	/**
	 * Loads bytes from the InputStream
	 * @param is
	 * @param length
	 * @return
	 */
	public byte[] readBytes(InputStream is, int length){
		if(length<0){
			return new byte[0];
		}/* end if length<0 */
		ByteArrayOutputStream baos=new ByteArrayOutputStream(Math.min(length, 1024));
		byte block[]=new byte[1024];
		try{
			int remaining=length;
			while(remaining>0){
				int nRead=is.read(block,0,Math.min(remaining,1024));
				if(nRead==-1){
					break;
				}/* end if read==-1 */
				baos.write(block,0,nRead);
				remaining-=nRead;
			}/* end while remaining>0 */
		}catch(Exception e){
			e.printStackTrace();
			return new byte[0];
		}/* end try-catch */
		return baos.toByteArray();
	}/* end func. readBytes(InputStream is, int length) */

	/**
	 * Reads a little-endian int from the InputStream
	 * @param is
	 * @return
	 */
	public int readInt(InputStream is){
		byte buf[]=new byte[4];
		try{
			buf=readBytes(is, 4);
		}catch (Exception e){
			e.printStackTrace();
			return 0;
		}/* end try-catch */
		return buf.length<4 ? 0 : bytesToInt(buf, 0);
	}/* end func. readInt(InputStream is) */
	

	/**
	 * Compare 2 bytes arrays
	 * @param b1
	 * @param b2
	 * @return
	 */
	public boolean bytesEqual(byte b1[], byte b2[]){
		if(b1.length!=b2.length) {
			return false;
		}/* end if b1.length!=b2.length */
		for(int i=0;i<b1.length;i++){
			if(b1[i]!=b2[i]) {
				return false;
			}/* end if b1[i]!=b2[i] */
		}/* end for int i */
		return true;
	}/* end func.bytesEqual(byte b1[], byte b2[]) */

	/**
	 * Swap bytes of short-type value (Little-Endian to Big-Endian)
	 * @param x
	 * @return
	 */
	public short swapShort(short x) {
		return (short)(( x<<8 ) | ((x>>8)&255));
	}/* end func. swapShort(short x) */

	/**
	 * Swap bytes of int-type value (Little-Endian to Big-Endian)
	 * @param x
	 * @return
	 */
	public int swapInt(int x) {
		return (swapShort((short)x)<<16) | 0xffff&swapShort((short)(x>>16));
	}/* end func. swapInt(int x) */

	/**
	 * transform integer value to byte-code value(Little-Endian)
	 * @param nData
	 * @return
	 */
	public byte[] intToBytes(int nData){
		int[] ints = new int[1];
		byte[] bytes = new byte[4*ints.length];
		ints[0] = nData;
		for(int i=0; i<bytes.length; i++)
		bytes[i] = (byte)((ints[i/4]>>>(8*(i%4))) & 0xff);
		return bytes;
	}/* end public byte[] intToBytes(int nData) */

	/**
	 * transform byte-code value(Little-Endian) to integer value
	 * @param byteArray
	 * @param start
	 * @return
	 */
	public int bytesToInt(byte[] byteArray, int start){
        int n1 = unsignedByte(byteArray[start]);
    	int n2 = unsignedByte(byteArray[start+1])*0x100;
    	int n3 = unsignedByte(byteArray[start+2])*0x100*0x100;
    	int n4 = unsignedByte(byteArray[start+3])*0x100*0x100*0x100;
    	int nSum = n1+n2+n3+n4;
    	return nSum;
	}/* end  bytesToInt(byte[] byteArray, int start) */

	/**
	 * transform byte-code value(Little-Endian) to integer value at 0
	 * @param byteArray
	 * @return
	 */
	public int bytesToIntAt0(byte[] byteArray){
        return bytesToInt(byteArray, 0);
	}/* end  bytesToIntAt0(byte[] byteArray) */

	/**
	 * just to get unsigned type byte
	 * @param value
	 * @return
	 */
	private int unsignedByte(byte value){
        int n=value;
        if (n<0){
        	value&=0x7F;
        	n=value;
        	n+=0x80;
        }/* end if n<0 */
    	return n;
		}/* end unsignedByte(byte value) */

	/**
	 * Returns local machine's IP address
	 * @return
	 * @throws java.net.UnknownHostException
	 */
	private java.net.InetAddress getLocalAddress() throws java.net.UnknownHostException {
		java.net.InetAddress ia = java.net.InetAddress.getLocalHost();
		if(ia.toString().indexOf("") == -1) {
			return ia;
		}
		try {
			for(Enumeration nis =
					java.net.NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				java.net.NetworkInterface ni =(java.net.NetworkInterface)nis.nextElement();
				for(Enumeration ias = ni.getInetAddresses(); ias.hasMoreElements();) {
					ia =(java.net.InetAddress)ias.nextElement();
					if(ia.toString().indexOf("") == -1 &&
							!ia.isLoopbackAddress() &&
							java.util.regex.Pattern.compile("").matcher(ia.toString()).find()) {
						return ia;
					}
				}/* end for Enumeration ias */
			}/* end for Enumeration nis */
		} catch (java.net.SocketException e) { }
		return java.net.InetAddress.getLocalHost();
	}/* end func. getLocalAddress() */

	/**
	 * Returns local machine's IP address.
	 * @return
	 */
	public byte[] getIpBytes(){
		byte[] systemIP = new byte[16];
		try {
			java.net.InetAddress ia = getLocalAddress();
			byte[] address = ia.getAddress();
			int step = systemIP.length / address.length; // IPv4: each byte as a 4-byte int; IPv6: the 16 bytes
			for (int i = 0; i < address.length; i++) {
				byte[] tBuf = intToBytes(unsignedByte(address[i]));
				System.arraycopy(tBuf, 0, systemIP, i*step, step);
			}/*end for i*/
	} catch (java.net.UnknownHostException e) {
  }/* end try-catch */
	  return systemIP;
	}/* end func. getIpBytes() */

	/**
	 * Returns local machine's IP address paired by String.
	 * @return
	 */
	public String getIpString() {
		java.net.InetAddress ia = null;
		try {
			ia = getLocalAddress();
	 } catch (java.net.UnknownHostException e) {
			return "";
		}/*end try-catch */
		return ia.getHostAddress();
	}/* end func. getIpString() */

	/**
	 * To get System's Current Time
	 * @return
	 */
	public long now(){
		Calendar calendar=Calendar.getInstance();
		long curTime=calendar.getTime().getTime();
		return curTime;
	}/* end func. now() */


	public long parseDate(byte bytes[]){
		long retValue=0;
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Date inputDate;
		try {
			inputDate = formatter.parse(new String(bytes));
			retValue = inputDate.getTime();
		}catch(Exception ex){

		}
		return retValue;
	}/* end func. parseDate(byte bytes[]) */


	/**
	 * To get System's Current Time(Local)
	 * @return
	 */
	public byte[] formatNowBytes() {
	  byte[] retBytes;
		try{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String dateString = formatter.format(new Date());
			retBytes=dateString.getBytes();
		} catch (Exception ex) {
			retBytes=new byte[20];
		}
		return retBytes;
	}/* end func. formatNowBytes() */

	/**
	 * To transform time type to date type
	 * @param time
	 * @return
	 */
	public String formatDate(long time) {
		String retDateString;
		try{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			retDateString=formatter.format(new Date(time));
		} catch (Exception ex) {
			retDateString = "";
		}
		return retDateString;
	}/*end func. formatDate(long time) */


	public byte[] wideToNarrow(byte wide[]){
		if(wide==null) return null;
		try{
			return new String(wide,"UTF-16LE").getBytes();
		}catch(java.io.UnsupportedEncodingException uee){
			return wide;
		}/* end try-catch */
	}/* end func. wideToNarrow(byte wide[]) */
	
	
	/**
	 * Returns the date num days from today as yyyyMMdd
	 * @param num
	 * @return
	 */
	public String dateAfterDays(int num){
		Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH,num);

		String year=String.valueOf(calendar.get(Calendar.YEAR));
		String month=String.valueOf(calendar.get(Calendar.MONTH)+1);
		String day=String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		// pad single-digit month and day with a leading zero
		boolean singleDigit=month.compareTo("1")==0 | month.compareTo("2")==0 |
			month.compareTo("3")==0 | month.compareTo("4")==0 |
			month.compareTo("5")==0 | month.compareTo("6")==0 |
			month.compareTo("7")==0 | month.compareTo("8")==0 |
			month.compareTo("9")==0;
		month=singleDigit ? new StringBuffer().append("0").append(month).toString() : month;
		singleDigit=day.compareTo("1")==0 | day.compareTo("2")==0 |
			day.compareTo("3")==0 | day.compareTo("4")==0 |
			day.compareTo("5")==0 | day.compareTo("6")==0 |
			day.compareTo("7")==0 | day.compareTo("8")==0 |
			day.compareTo("9")==0;
		day=singleDigit ? new StringBuffer().append("0").append(day).toString() : day;

		return new StringBuffer().append(year).append(month).append(day).toString();
	}/* end func. dateAfterDays(int num) */


	public String formatNow(){
		SimpleDateFormat formatter = new SimpleDateFormat ("");
		String strTime = "";
		strTime = formatter.format(new Date());
		return strTime;
	}/* end func. formatNow() */


	/**
	 * Returns true if headString equals one of the known head values
	 * @param headString
	 * @return
	 */
	public boolean isKnownHead(String headString){
	 	if(headString.compareTo("SCDSDOC004")==0 || headString.compareTo("SCDSDOCICN")==0
			|| headString.compareTo("SCDSDOC003")==0){
	 		return true;
		}else{
			return false;
		}
	}/* end func. isKnownHead(String headString) */
	
	
	/**
	 * @param filename
	 * @return
	 */
	public String withTrailingSlash(String filename){
		if(filename == null){
			return null;
		}
		return filename.endsWith("/") || filename.endsWith("\\")
				? filename : new StringBuffer().append( filename).append("/").toString();
	}/* end func. withTrailingSlash(String filename) */


	/**
	 * @param token
	 * @return
	 */
	public String stripTokens(String input, String token){
		StringTokenizer st = new StringTokenizer(input, token);
		StringBuffer sb = new StringBuffer();
		while(st.hasMoreTokens()){
			sb.append(st.nextToken());
		}/* end while st.hasMoreTokens() */
		return sb.toString();
	}/* end func. stripTokens(String input, String token) */
	
	
	/**
	 * @param srcPath
	 * @param dstPath
	 * @param bufSize
	 * @return
	 */
	public long copyFile(String srcPath, String dstPath, int bufSize){
		long beforeTime=System.currentTimeMillis();
		BufferedInputStream bis=null;  // declare for exception's finally statement
		BufferedOutputStream bos=null; // ditto.
		try{
			bis=new BufferedInputStream(new FileInputStream(srcPath), bufSize);
			bos=new BufferedOutputStream(new FileOutputStream(dstPath), bufSize);
			byte readBuf[] = new byte[1024];
			
			if(!new File(srcPath).exists()){
				return Long.MAX_VALUE;
			}
			int nRead;
			while((nRead=bis.read(readBuf))!=-1){
				bos.write(readBuf,0,nRead);
			}/* end while int nRead */
		}catch(Exception e){
			e.printStackTrace();
			return Long.MAX_VALUE;
		}finally{
			try{
				if(bis!=null){
					bis.close();
		  		bis=null;
				}
				if(bos!=null){
					bos.close();
					bos=null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return Long.MAX_VALUE; // the copy is incomplete when closing (flushing) fails
			}
		}/* end try-catch-finally */
		long afterTime=System.currentTimeMillis();
		System.out.println(new StringBuffer().append("[BUFFER_").append(bufSize).append("] [SIZE]")
			.append(new File(srcPath).length()).append(" [TIME]").append((afterTime-beforeTime)).toString());
		return (afterTime-beforeTime);
	}/* end func. copyFile(String srcPath, String dstPath, int bufSize) */
	private Runtime runtime=Runtime.getRuntime();

	/**
	 * Returns the memory state, appended to error messages
	 * @return
	 */
	public String getMemoryInfo(){
		return new StringBuffer().append("[free]").append(runtime.freeMemory())
			.append(" [total]").append(runtime.totalMemory()).append(" [max]").append(runtime.maxMemory()).toString();
	}/* end func. getMemoryInfo() */

	private static byte packetKey[] = null;
	static {
		packetKey = new byte[16]; // placeholder: 16-byte packet key
	}

	/**
	 * Returns the key that opens packet-format key files
	 * @return
	 */
	public byte[] getKey(){
		return packetKey;
	}/* end func. getKey() */


	/**
	 * @param bytes
	 * @return
	 */
	public String toUnsignedString(byte bytes[]){
		String result="";
		for(int i=0;i<bytes.length;i++){
			int unsigned=bytes[i];
			if(unsigned<0) unsigned+=256;
			result=new StringBuffer().append(result).append(Integer.toString(unsigned)).toString();
			if(i!=bytes.length-1){
				result=new StringBuffer().append(result).append(", ").toString();
			}
		}/* end for int i */
		return result;
	}/* end func. toUnsignedString(byte bytes[]) */
}
