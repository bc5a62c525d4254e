package ie.calrivik.utils.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An Ant task which identifies the SWT library to use for the platform
 * it is running on. By default it sets the property
 * <code>swt.lib.name</code> to one of the following values depending
 * on which platform the build is running:
 * <table border="1" cellpadding="5">
 * <tr><th>Platform</th><th>Crossplatform property</th></tr>
 * <tr><td>x86_64 Linux (i.e. Intel-compatible 64-bit CPU)</td><td>swt-gtk-64.jar</td></tr>
 * <tr><td>x86 Linux (i.e. Intel-compatible 32-bit CPU)</td><td>swt-gtk.jar</td></tr>
 * <tr><td>Win32</td><td>swt-win.jar</td></tr>
 * <tr><td>MacOSX</td><td>swt-osx.jar</td></tr>
 * <tr><td>Solaris</td><td>swt-solaris.jar</td></tr>
 * <tr><td>AIX</td><td>swt-aix.jar</td></tr>
 * </table>
 * If one of those values is not appropriate, the names can be overridden
 * in the build file:
 * <pre>
 * &lt;swtidentify gtk64="swt-gtk64.tar.gz" /&gt;
 * </pre>
 * Moreover, if the property name <code>swt.lib.name</code> is already in use,
 * another name can be given:
 * <pre>
 * &lt;swtidentify property="swt.lib.package" /&gt;
 * </pre>
 */
public class SwtIdentify extends Task {

	private String property = "swt.lib.name";
	
	private String win32 = "swt-win.jar";
	private String gtk = "swt-gtk.jar";
	private String gtk64 = "swt-gtk-64.jar";
	private String osx = "swt-osx.jar";
	private String solaris = "swt-solaris.jar";
	private String aix = "swt-aix.jar";
	
	/**
	 * Read once when the class loads, so every instance of the task sees the same os and arch.
	 */
	private static final String os = System.getProperty("os.name");
	private static final String arch = System.getProperty("os.arch");
	
	public void setProperty(String property) {
		this.property = property;
	}
	
	public void setWin32(String win32) {
		this.win32 = win32;
	}
	
	public void setGtk(String gtk) {
		this.gtk = gtk;
	}
	
	public void setGtk64(String gtk64) {
		this.gtk64 = gtk64;
	}
	
	public void setOsx(String osx) {
		this.osx = osx;
	}
	
	public void setAix(String aix) {
		this.aix = aix;
	}
	
	public void setSolaris(String solaris) {
		this.solaris = solaris;
	}
	
	public String getProperty() {
		return property;
	}
	
	public void execute() throws BuildException {
		// Only happens when the task is created outside a build, since Ant sets the project before
		// execute.
		if (getProject() == null) throw new IllegalStateException("project has not been set");
		String lib = getSwtLibraryName();
		// Null means the platform is unknown; a blank name can only come from an attribute
		// override, so it gets its own message.
		if (lib == null) {
			String message = "Invalid SWT Platform: " + os + " " + arch;
			throw new BuildException(message, getLocation());
		} else if (lib.trim().length() == 0) throw new BuildException(
				"Empty library name specified", getLocation());
		else getProject().setNewProperty(property, lib);
	}
	
	/**
	 * Returns null when no platform matches, including Linux on an architecture other than 32- or
	 * 64-bit x86, since the Linux branch never falls through to the others.
	 */
	private String getSwtLibraryName() {
		if (isWindows()) return win32;
		if (isLinux()) {
			if (isX86()) return gtk;
			if (isX86_64()) return gtk64;
		} else {
			if (isSolaris()) return solaris;
			if (isAIX()) return aix;
			if (isMacOSX()) return osx;
		}
		return null;
	}
	
	private static boolean isX86() {
		// JVMs report 32-bit x86 as either "x86" or "i386".
		return arch.equals("x86") || arch.equals("i386");
	}
	
	private static boolean isX86_64() {
		return arch.equals("x86_64") || arch.equals("amd64");
	}
	
	private static boolean isWindows() {
		return os.startsWith("Windows");
	}
	
	private static boolean isLinux() {
		return os.equals("Linux");
	}
	
	private static boolean isSolaris() {
		return os.equals("Solaris");
	}
	
	private static boolean isAIX() {
		return os.equals("AIX");
	}
	
	private static boolean isMacOSX() {
	    // Unlike the other checks, this one ignores case.
	    return os.toLowerCase().startsWith("mac os x");
	}
	
}
