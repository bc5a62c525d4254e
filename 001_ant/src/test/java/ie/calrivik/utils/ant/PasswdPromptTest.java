/*
 * Tests the passwdprompt task by starting a separate JVM that runs Ant's Main on the example build
 * or on a generated one, then matching its merged output. Cases that need a console wrap the
 * command in script so the child gets a pseudo-terminal. They wait for the prompt with readPrompt
 * before typing or closing input, and rest then drains the remaining output and waits for the
 * child to exit.
 */
package ie.calrivik.utils.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example build's passwdprompt target in a child Ant. A console exists only on a
 * terminal, so the cases that read run it on a pseudo-terminal made by script(1).
 */
@Timeout(60)
class PasswdPromptTest {
	static Process ant(boolean terminal, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "org.apache.tools.ant.Main"));
		cmd.addAll(List.of(args));
		if (terminal)
			cmd = List.of("script", "-qec", "'" + String.join("' '", cmd) + "'", "/dev/null");
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads the output until the prompt, so that nothing is typed before echo is turned off. */
	static void readPrompt(InputStream in) throws Exception {
		StringBuilder out = new StringBuilder();
		// Reading one byte at a time stops right at the prompt, so no later output is consumed
		// before keys are sent; -1 means the child ended without prompting.
		while (!out.toString().endsWith("Password: ")) {
			int c = in.read();
			assertTrue(c >= 0, () -> "no prompt in:\n" + out);
			out.append((char) c);
		}
	}

	static String rest(Process p) throws Exception {
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static void assertHas(String out, String part) {
		assertTrue(out.contains(part), () -> "no \"" + part + "\" in:\n" + out);
	}

	@Test
	void readsTypedPasswordWithoutEcho() throws Exception {
		Process p = ant(true, "-f", "../build.xml", "passwdprompt");
		readPrompt(p.getInputStream());
		try (OutputStream keys = p.getOutputStream()) {
			keys.write("s3cret\n".getBytes());
		}
		String out = rest(p);
		assertHas(out, "[echo] password = s3cret");
		assertHas(out, "BUILD SUCCESSFUL");
		// The password may appear only once, in the echo line; a second occurrence would mean the
		// terminal echoed the typed keys.
		assertEquals(out.indexOf("s3cret"), out.lastIndexOf("s3cret"), () -> "echoed:\n" + out);
	}

	@Test
	void endOfInputFails() throws Exception {
		Process p = ant(true, "-f", "../build.xml", "passwdprompt");
		readPrompt(p.getInputStream());
		p.getOutputStream().close();
		assertHas(rest(p), "Error reading password: end of stream reached");
	}

	@Test
	void noConsoleFails() throws Exception {
		assertHas(rest(ant(false, "-f", "../build.xml", "passwdprompt")),
				"Unable to read password: no console available");
	}

	@Test
	void missingPropertyFails(@TempDir Path dir) throws Exception {
		// The element lacks the property attribute and the build runs without a terminal, so this
		// message appears only if the attribute is checked before the console.
		Path build = Files.writeString(dir.resolve("build.xml"), "<project default='t'><target name='t'>"
				+ "<taskdef name='passwdprompt' classname='ie.calrivik.utils.ant.PasswdPrompt'/>"
				+ "<passwdprompt/></target></project>");
		assertHas(rest(ant(false, "-f", build.toString())), "property attribute not set");
	}
}
