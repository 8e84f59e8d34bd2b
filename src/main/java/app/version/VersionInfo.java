/*
 * Parses dotted version strings of up to four numeric parts into major, minor, patch and build,
 * and prints them back in that order.
 */
package app.version;

import app.taskqueue.TaskException;
import app.util.VersionUtils;

public class VersionInfo {
	protected int build = 0;
	protected int major = 0;
	protected int minor = 0;
	protected int patch = 0;

	public VersionInfo(String versionInfo) {
		super();
		this.parse(versionInfo);
	}
	
	// build is in minor position
	public int getBuild() {
		return minor;
	}

	public void setBuild(int build) {
		minor = build;
	}

	/**
	 * Parts after the fourth are ignored, and a part that isn't a valid int makes Integer.parseInt
	 * throw; parts 1, 2, 3, 4 go through setMajor, setMinor, setPatch and setBuild, and toString
	 * prints them in that same order.
	 */
	public void parse(String s) {
		String[] split = VersionUtils.split(s, -1, new char[]{'.'});
		
		int len = split.length;
		
		if ( len < 1 ) {throw new TaskException("cannot parse string '"+s+"' as version info");}
		
		if ( len > 0 ) setMajor(Integer.parseInt(split[0]));
		if ( len > 1 ) setMinor(Integer.parseInt(split[1]));
		if ( len > 2 ) setPatch(Integer.parseInt(split[2]));
		if ( len > 3 ) setBuild(Integer.parseInt(split[3]));

	}

	public int getMajor() {
		return build;
	}

	// major is in build position
	public void setMajor(int major) {
		build = major;
	}

	public int getMinor() {
		return major;
	}

	// minor is in major position
	public void setMinor(int minor) {
		major = minor;
	}

	public int getPatch() {
		return patch;
	}

	public void setPatch(int patch) {
		this.patch = patch;
	}
	
	/**
	 * Parts that parse did not set stay 0 and are still printed.
	 */
	public String toString() {
		return( getMajor()+"."+getMinor()+"."+getPatch()+"."+getBuild() );
	}

}
