/*
 * Tests the LAX launcher end to end by writing .lax files into a temporary folder and starting
 * com.zerog.lax.LAX as a child java process inside it. The child's combined output and exit status
 * are then checked. The child inherits this JVM's class path, so standin.StandInApp and the nested
 * classes below must be loadable there.
 */
package com.zerog.lax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs LAX as users do: a child java process, in a folder of its own. */
public class LAXTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Exit code of the last child process; set by run and read by the tests afterwards.
	 */
	private int status;

	/**
	 * Smallest .lax body that launches StandInApp; tests append further properties to it.
	 */
	private final static String STAND_IN = "LAX.main.class=standin.StandInApp\nLAX.main.method=main\n";

	/** An application whose main throws. */
	public static class Throws {
		public static void main(String[] args) {
			throw new IllegalStateException("thrown by the application");
		}
	}

	/** An application whose main is not static. */
	public static class NotStatic {
		public void main(String[] args) {
		}
	}

	private File lax(String name, String body) throws IOException {
		File file = new File(dir.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		// ISO-8859-1 writes one byte per char, the same charset read uses to decode.
		out.write(body.getBytes("ISO-8859-1"));
		out.close();
		return file;
	}

	private String read(String name) throws IOException {
		return read(new FileInputStream(new File(dir.getRoot(), name)));
	}

	private String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
		// end of stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("ISO-8859-1");
	}

	/** Runs LAX with the given JVM options, then LAX's own arguments; returns stdout and stderr. */
	private String run(String[] options, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(options));
		command.add("com.zerog.lax.LAX");
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read drain both. Reading before waitFor keeps the
		// child from blocking on a full pipe. The working folder makes relative names such as
		// props.txt land in the temporary folder.
		Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
		String out = read(process.getInputStream());
		status = process.waitFor();
		return out;
	}

	private String run(String... args) throws Exception {
		return run(new String[0], args);
	}

	@Test
	public void launchesWithMergedArgumentsAndProperties() throws Exception {
		// The stub path is made absolute because the child runs in the temporary folder, not the
		// test's own directory.
		String out = run(new File("stubs/standin.lax").getAbsolutePath(), "two words", "three", "");
		// Expects the three passed arguments, the empty one kept, followed by a fourth, "fixed",
		// that the test does not pass; line endings are normalised first.
		assertEquals("arg[0]: two words\narg[1]: three\narg[2]: \narg[3]: fixed\n"
			+ "LAX.application.name: Stand-in App\n", out.replace(System.lineSeparator(), "\n"));
		assertEquals(0, status);
	}

	@Test
	public void launcherNameFindsItsLaxFile() throws Exception {
		String body = STAND_IN + "LAX.command.line.args=$CMD_LINE_ARGUMENTS$\n";
		lax("myapp.lax", body);
		// Both "myapp.exe" and "myapp" are expected to resolve to myapp.lax in the working folder.
		assertTrue(run("myapp.exe", "x").contains("arg[0]: x"));
		assertTrue(run("myapp", "y").contains("arg[0]: y"));
		dir.newFolder("sub.dir");
		lax("sub.dir/tool.lax", body);
		assertTrue(run("sub.dir" + File.separator + "tool.exe", "z").contains("arg[0]: z"));
	}

	@Test
	public void listsPropertiesAndArgumentsIntoFiles() throws Exception {
		File file = lax("app.lax", STAND_IN + "LISTPROPS=props.txt\nLISTARGS=args.txt\n");
		String out = run(file.getPath(), "one");
		assertTrue(read("props.txt").contains("LAX.main.class = standin.StandInApp"));
		assertTrue(read("args.txt").contains("arg[1]= 'one'"));
		// The listings must go only to the named files, not to the output.
		assertFalse(out.contains("Properties") || out.contains("Args"));
	}

	@Test
	public void redirectsStdoutOnSolaris() throws Exception {
		File file = lax("app.lax", STAND_IN + "LAX.application.name=Redirected\nLAX.stdout.redirect=out.txt\n");
		// Overriding os.name in the child makes it take the Solaris path, where stdout is expected
		// in out.txt rather than in the pipe.
		String out = run(new String[] {"-Dos.name=Solaris"}, file.getPath());
		assertTrue(read("out.txt").contains("*** System Out ***"));
		assertTrue(read("out.txt").contains("LAX.application.name: Redirected"));
		assertFalse(out.contains("Redirected"));
	}

	@Test
	public void reportsFailedLaunches() throws Exception {
		String out = run(lax("none.lax", "LAX.main.method=main\n").getPath());
		assertTrue(out.contains("LAX.main.class was not found"));

		out = run(lax("throws.lax", "LAX.main.class=com.zerog.lax.LAXTest$Throws\nLAX.main.method=main\n").getPath());
		assertTrue(out.contains("called successfully, but threw"));
		assertTrue(out.contains("Class:  com.zerog.lax.LAXTest$Throws"));
		assertTrue(out.contains("thrown by the application"));

		out = run(lax("instance.lax", "LAX.main.class=com.zerog.lax.LAXTest$NotStatic\nLAX.main.method=main\n").getPath());
		assertTrue(out.contains("Class:  com.zerog.lax.LAXTest$NotStatic"));
		// A main that is not static is expected to end the launcher with status 255.
		assertEquals(255, status);
	}
}
