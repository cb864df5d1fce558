package com.lantatro.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Writes messages of the filtered types to a daily log file
 */
public final class Logger{
	private static Logger instance=null;
	private Util util=null;
	private Config config=null;
	private Hashtable filters=null;
	private boolean printToConsole=false;
	private String logName="";
	
	private static class LoggerHolder {
		public static Logger instance=new Logger();
	}
	private Logger(){
		util=Util.getInstance();
		config=Config.getInstance();
		filters=new Hashtable();
		setFilter("ERROR;WARNING;INFO;DEBUG;LIB");	
	}/* end func. Logger() */
	
	public static Logger getInstance(){
		return LoggerHolder.instance;
	}/* end func. getInstance() */
	
	public void setFilter(String filter){
		filters.clear();
		try{
			for(StringTokenizer st=new StringTokenizer(filter,";"); st.hasMoreTokens();){
				String token=st.nextToken().trim();
				filters.put(token, token);
			}/* end for st.hasMoreTokens() */
		}catch(Exception e){
			e.printStackTrace();
		}/* end try-catch */
	}/* end func. setFilter(String filter) */

	public void logWithBlank(String type, String s, boolean isWriteBlank){
		if(isWriteBlank && filters.containsKey(type)){
			write("\r\n", false);
		}
		log(type, s);
	}/* end func. logWithBlank(String type, String s, boolean isWriteBlank) */
	
	
	/* logs with the DEBUG type */
	public void debug(String s){
		log("DEBUG", s);
	}/* end func. debug(String s) */


	/**
	 * Writes to log-file when available LOG_LEVEL
	 * @param type
	 * @param s
	 */
	public void log(String type, String s){
	 if(filters.containsKey(type)){
			s=new StringBuffer().append("[").append(type).append("] ").append(s).append("\r\n").toString();
	 		writeLine(s);
		}/* end if filters.containsKey(type) */
	}/* end func. log(String type, String s) */


	/**
	 * Writes to log-file when Exception occurred.
	 * @param e
	 */
	public synchronized void logException(Exception e){
	 	try{
	 		if(filters.containsKey("ERROR")){
	 			PrintStream ps = null;
	 			ByteArrayOutputStream baos=null;
	 			baos = new ByteArrayOutputStream();
	 			ps = new PrintStream(baos);
	 			e.printStackTrace(ps);
	 			if(ps!=null){
	 				ps.close();
	 			}
	 			log("ERROR",baos.toString());
	 	 }/* end if filters.containsKey("ERROR") */
	 }catch(Exception ex){
	}/* end try-catch */			
	}/* end func. logException(Exception e) */


	/**
	 * Returns the system properties
	 * @param propperty
	 * @return
	 */
	private String describeProperty(String propperty){
		String propertyValue=System.getProperty(propperty);
		if(propertyValue==null){
			propertyValue=new StringBuffer().append("   ").append(propperty).append(" : null\r\n").toString();
		}else{
			propertyValue=new StringBuffer().append("   ").append(propperty).append(" : ").append(propertyValue).append("\r\n").toString();
		}
		return propertyValue;
	}/* end func. describeProperty(String propperty) */


	/**
	 * Returns the date_name of log-file
	 * @return
	 */
	private String buildLogFileName(){
		return new StringBuffer().append(logName).append(util.dateAfterDays(0)).append(".log").toString();
	}/* end func. buildLogFileName() */


	/**
	 * Returns the log file (default directory ./log/), creating the directory if needed
	 * @return
	 * @throws Exception
	 */
	private File openLogFile() throws Exception{
		String logPath=config.getString("LogPath", "./log/");
		logPath=util.withTrailingSlash(logPath);
		File logDir=new File(logPath);
		logDir.mkdir();
		return new File(new StringBuffer().append(logPath).append(buildLogFileName()).toString());
	}/* end func. openLogFile() */
	

	private synchronized void write(String s, boolean isWriteTime){
		RandomAccessFile raf = null;
		int isLogWrite=config.getInt("LogWrite",1);
		try{
			if(isLogWrite!=0){
				if(isWriteTime){
					s=new StringBuffer().append(util.formatNow()).append(" ").append(s).toString();
				}/* end if isWriteTime */
				byte[] byteBuf = s.getBytes();
				File logFile=openLogFile();
				if(logFile.length()==0){
					raf = new RandomAccessFile(logFile, "rw");
					raf.write("".getBytes());
					raf.write(describeProperty("user.home").getBytes());
					raf.write(describeProperty("java.home").getBytes());
					raf.write(describeProperty("java.version").getBytes());					
					raf.write(describeProperty("os.name").getBytes());
					raf.write(describeProperty("os.version").getBytes());
					raf.write(describeProperty("sun.cpu.endian").getBytes());
					raf.write(describeProperty("user.timezone").getBytes());	
					raf.write(describeProperty("file.encoding").getBytes());
					raf.write("".getBytes());	
					raf.write("".getBytes());
					raf.write("".getBytes());
					raf.close();
				}/* end if (logFile.length()==0) */
				raf = new RandomAccessFile(logFile, "rw");
				raf.seek(logFile.length());
				raf.write(byteBuf, 0, byteBuf.length);
			}/* end if isLogWrite */
			if(printToConsole){
				System.out.print(s);
			}/* end if printToConsole */
		}catch(Exception ex){
		}finally{
				try{
					if(raf!=null){
						raf.close();
						raf=null;
					}/* end if raf!=null */
				}catch(Exception ex){
				}/* end try-catch */
		}/* end try-catch-finally */
	}/* end func. write(String s, boolean isWriteTime) */


	private synchronized void writeLine(String s){
		write(s,true);
	}/* end func. writeLine(String s) */

}/* end class Logger */
