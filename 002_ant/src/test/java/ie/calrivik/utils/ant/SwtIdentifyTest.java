/*
 * Tests the swtidentify task by running Ant's Main in a child JVM whose os.name and os.arch are
 * overridden on its command line, so each case poses as another platform. Cases run either the
 * example build, with or without its swtidentify target, or a one-target build that identify
 * writes into the temporary directory. Each then looks for parts of the merged output.
 */
package ie.calrivik.utils.ant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs the task in a child Ant whose JVM reports the given platform. */
class SwtIdentifyTest {
	@TempDir
	Path dir;

	/** Runs Ant's Main with the given arguments and returns what it printed. */
	static String ant(String os, String arch, String... args) throws Exception {
		// The -D flags come before the class name, so they become system properties of the child
		// JVM and replace the values it would report.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dos.name=" + os, "-Dos.arch=" + arch, "-cp", System.getProperty("java.class.path"),
				"org.apache.tools.ant.Main"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Runs the given swtidentify element on Linux x86_64 and echoes both properties it may set. */
	String identify(String element, String... args) throws Exception {
		Path build = dir.resolve("build.xml");
		Files.writeString(build, "<project default='t'><target name='t'>"
				+ "<taskdef name='swtidentify' classname='ie.calrivik.utils.ant.SwtIdentify'/>" + element
				+ "<echo message='name=${swt.lib.name} package=${swt.lib.package}'/></target></project>");
		List<String> all = new ArrayList<>(List.of("-f", build.toString()));
		all.addAll(List.of(args));
		return ant("Linux", "amd64", all.toArray(new String[0]));
	}

	static void assertHas(String out, String... parts) {
		for (String part : parts)
			assertTrue(out.contains(part), () -> "no \"" + part + "\" in:\n" + out);
	}

	@Test
	void exampleBuildSetsTheLibraryName() throws Exception {
		assertHas(ant("Linux", "amd64", "-f", "../build.xml", "swtidentify"),
				"swt.lib.name = swt-gtk-64.jar", "BUILD SUCCESSFUL");
	}

	@ParameterizedTest
	@CsvSource({ "Windows 10, amd64, swt-win.jar", "Linux, i386, swt-gtk.jar", "Linux, x86, swt-gtk.jar",
			"Linux, x86_64, swt-gtk-64.jar", "Mac OS X, aarch64, swt-osx.jar", "Solaris, sparcv9, swt-solaris.jar",
			"AIX, ppc64, swt-aix.jar" })
	void eachPlatformGetsItsName(String os, String arch, String lib) throws Exception {
		// With no target named, Ant runs the example build's default target, which these cases
		// expect to print swt.lib.name.
		assertHas(ant(os, arch, "-f", "../build.xml"), "swt.lib.name = " + lib, "BUILD SUCCESSFUL");
	}

	@ParameterizedTest
	@CsvSource({ "Linux, aarch64", "FreeBSD, amd64" })
	void unknownPlatformFails(String os, String arch) throws Exception {
		// Linux on aarch64 and FreeBSD have no library name, so the build fails with both values
		// in the message.
		assertHas(ant(os, arch, "-f", "../build.xml"), "Invalid SWT Platform: " + os + " " + arch, "BUILD FAILED");
	}

	@Test
	void attributesOverrideTheNameAndProperty() throws Exception {
		assertHas(identify("<swtidentify gtk64='swt-gtk64.tar.gz'/>"), "name=swt-gtk64.tar.gz");
		// Setting property sends the name to swt.lib.package, so swt.lib.name stays unset and its
		// placeholder shows.
		assertHas(identify("<swtidentify property='swt.lib.package'/>"), "name=${swt.lib.name} package=swt-gtk-64.jar");
	}

	@Test
	void setPropertyKeepsItsValue() throws Exception {
		// The property is set on Ant's command line before the task runs, and the task's value
		// does not replace it.
		assertHas(identify("<swtidentify/>", "-Dswt.lib.name=mine.jar"), "name=mine.jar", "BUILD SUCCESSFUL");
	}

	@Test
	void blankNameFails() throws Exception {
		// A name of only a space counts as empty.
		assertHas(identify("<swtidentify gtk64=' '/>"), "Empty library name specified", "BUILD FAILED");
	}
}
