/*
 * Copies the file named on the command line once per buffer size and prints the size whose copy
 * returned the smallest value from Util.copyFile.
 */
package SCSL;

import com.lantatro.util.Util;

import java.io.File;

public class FindBufferSize {
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage : java -classpath scsl.jar SCSL.FindBufferSize testFile");
			System.out.println("             (to execute a jar file)");
			System.out.println("   or   java SCSL.FindBufferSize testFile");
			System.out.println("             (to execute a class)");
			System.exit(-1);
		}
		Util util = Util.getInstance();
		int bufSize = 0;
		long time = Long.MAX_VALUE;
		// Sizes double from 2048 to 2097152, because the next doubling (4194304) passes 4096000,
		// so there are eleven trials; each copy is deleted before the next.
		for (int i=2048; i < 4096000; i*=2) {
			long tmpTime = util.copyFile(args[0], args[0]+".cpy", i);
			// The strict comparison means a tie keeps the smaller, earlier buffer size.
			if (time > tmpTime) {
				time = tmpTime;
				bufSize = i;
			}
			new File(args[0]+".cpy").delete();
		}
		System.out.println("\nGood BufferSize : " + bufSize);
	}
}
