package SCSL;

import java.io.File;

import keyserver.KeyFileIssuer;

/** Issues key files with the key-server stand-in for the tests. */
final class KeyFiles {
	private KeyFiles() {
	}

	/** Runs "keyfile ARGS dir/name" and returns the file's path. */
	static String issue(File dir, String name, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "keyfile";
		System.arraycopy(args, 0, all, 1, args.length);
		all[all.length - 1] = new File(dir, name).getPath();
		KeyFileIssuer.main(all);
		return all[all.length - 1];
	}
}
