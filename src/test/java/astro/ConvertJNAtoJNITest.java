package astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the JNA to JNI converter, run the way its main method runs it
 */
public class ConvertJNAtoJNITest
{
	/** Temporary folder for the source and output trees */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

	/** A JNA source file */
	private static final List<String> JNA = Arrays.asList(
		"package sample;",
		"import com.sun.jna.ptr.IntByReference;",
		"import com.sun.jna.ptr.DoubleByReference;",
		"public class TestTle",
		"{",
		"	void go()",
		"	{",
		"		IntByReference count = new IntByReference();",
		"		DoubleByReference epoch = new DoubleByReference();",
		"		count.setValue(Math.max(1, 2));",
		"		int n = count.getValue();",
		"		JnaTle.TleLoad(epoch);",
		"	}",
		"}");

	/** The same file in JNI notation */
	private static final List<String> JNI = Arrays.asList(
		"package sample;",
		"public class TestTle",
		"{",
		"	void go()",
		"	{",
		"		int[] count = new int [1];",
		"		double[] epoch = new double [1];",
		"		count[0] = Math.max(1, 2);",
		"		int n = count[0];",
		"		JniTle.TleLoad(epoch);",
		"	}",
		"}");

	/**
	 * Converts a tree given by absolute paths, and one given by relative paths
	 * @throws Exception thrown on failure
	 */
	@Test
	public void convertsTree() throws Exception
	{
		Path in = tmp.newFolder("jna").toPath().toAbsolutePath();
		// The output folder is not created here, so the run must create it.
		Path out = tmp.getRoot().toPath().toAbsolutePath().resolve("jni");
		Files.createDirectories(in.resolve("sample"));
		Files.write(in.resolve("sample/TestTle.java"), JNA, StandardCharsets.UTF_8);
		// The wrapper class goes in too, and the checks below require that it is left out of the
		// output under both its JNA and its JNI name.
		Files.write(in.resolve("sample/JnaTle.java"), JNA, StandardCharsets.UTF_8);
		new ConvertJNAtoJNI().run(in.toString(), out.toString());
		assertEquals(JNI, Files.readAllLines(out.resolve("sample/TestTle.java")));
		assertFalse(Files.exists(out.resolve("sample/JnaTle.java")));
		assertFalse(Files.exists(out.resolve("sample/JniTle.java")));

		Path cwd = Paths.get(System.getProperty("user.dir"));
		// The temporary root sits under "target" below the working directory, so relativizing
		// gives a path the converter resolves back to the same folder.
		Path rel = cwd.relativize(tmp.getRoot().toPath().toAbsolutePath());
		new ConvertJNAtoJNI().run(rel.resolve("jna").toString(), rel.resolve("out2").toString());
		// This reads the result through the same relative path, resolved against the working
		// directory.
		assertEquals(JNI, Files.readAllLines(rel.resolve("out2/sample/TestTle.java")));
	}

	/**
	 * Starts the program with no arguments, then with a source folder that does not exist
	 * @throws Exception thrown on failure
	 */
	@Test
	public void refusesUsageAndMissingFolder() throws Exception
	{
		String output = start();
		assertTrue(output, output.startsWith("255\n"));
		assertTrue(output, output.contains("Format: java astro.ConvertJNAtoJNI <JNA source directory> <JNI output directory>"));

		String missing = tmp.getRoot().toPath().resolve("none").toString();
		output = start(missing, tmp.getRoot().toPath().resolve("out").toString());
		// The exact match requires that the program prints nothing beyond this one line.
		assertEquals("255\n" + missing + " does not exist.\n", output);
	}

	/**
	 * Starts the program in a child JVM
	 * @param args command-line parameters
	 * @return the exit status, a new line, and what the program printed
	 * @throws Exception thrown if the program cannot be started
	 */
	private String start(String... args) throws Exception
	{
		// The child runs on the test's own JVM and class path, so it uses the compiled converter.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "astro.ConvertJNAtoJNI"));
		cmd.addAll(Arrays.asList(args));
		File log = tmp.newFile();
		// Merging standard error into the log captures the messages whichever stream the program
		// writes them to.
		int status = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		return status + "\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}
}
