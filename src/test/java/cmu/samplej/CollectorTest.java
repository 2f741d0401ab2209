/*
 * End-to-end tests that compile the Shop demo, run Collector or the instrumenters on a folder or a
 * jar, and check the printed statistics, program output and trace lines. Collector keeps its
 * choices in static fields, so each test resets them first. Each compile goes to a fresh temporary
 * folder.
 */
package cmu.samplej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmu.samplej.instrumentation.JarInstrumenter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Test;

public class CollectorTest {

	/**
	 * The text Shop prints. It sits between the statistics and the trace, because Collector prints
	 * the statistics, runs main and then prints the trace.
	 */
	private static final String PROGRAM_OUTPUT = "2\ncaught only 2 left\n2 6 5 1.5 6.0 shop\n";
	/**
	 * Internal name of the logging class. Instrumented bytes contain it in their constant pool,
	 * which the byte searches below rely on.
	 */
	private static final String LOGGER = "cmu/samplej/instrumentation/instruction/StatementGenerator";

	@Before
	public void reset() {
		TestPrograms.resetCollector();
	}

	@Test
	public void printsTheTraceOfAProgramInAFolder() throws Exception {
		File classes = TestPrograms.compile("demo/Shop.java");
		// Each argument after the main class that is neither -all nor -field becomes a why, so
		// these nine methods get full logging.
		String out = TestPrograms.output(() -> Collector.main(new String[] { classes.getPath(), "demo.Shop",
				"demo/Shop.main", "demo/Shop.sell", "demo/Shop.restock", "demo/Shop.addTotal", "demo/Shop.half",
				"demo/Shop.scale", "demo/Shop.name" }));

		assertTrue(out, out.contains("#Classes: 1\n#Methods: 9\n"));
		// The root node carries the main class's dotted name, and main hangs below it with its
		// source file.
		assertTrue(out, out.contains(PROGRAM_OUTPUT + "demo.Shop\n  demo/Shop.main (demo/Shop.java)\n"));
		assertTrue(out, out.contains("\n    new object "));
		assertTrue(out, out.contains("\n    demo/Shop.sell (demo/Shop.java)\n"
				+ "      local left = 3 (line 10)\n"
				+ "      local left = 3 → 2 (line 11)\n"
				+ "      parameter amount = 1 (line 12)\n"
				+ "      parameter stock = 3 (line 12)\n"
				+ "      if (line 12)\n"
				+ "      field stock = 3 → 2 (line 15)\n"
				+ "      field sold = 0 → 1 (line 16)\n"
				+ "      return = 2 (line 17)\n"));
		// thrown two calls deep, caught in main: what follows stands in main again
		assertTrue(out, out.contains("\n    demo/Shop.order (demo/Shop.java)\n      demo/Shop.sell (demo/Shop.java)\n"));
		assertTrue(out, out.contains("\n        exception java.lang.IllegalStateException: only 2 left (line 13)\n"
				+ "    local e = java.lang.IllegalStateException: only 2 left (line 56)\n"));
		assertTrue(out, out.contains("\n      local i = 0 → 1 (line 26)\n"));
		assertTrue(out, out.contains("\n      return = 6 (line 30)\n"));
		assertTrue(out, out.contains("\n      field total = 0 → 5 (line 34)\n      return = 5 (line 35)\n"));
		assertTrue(out, out.contains("\n      return = 1.5 (line 39)\n"));
		assertTrue(out, out.contains("\n      field rate = 1.5 → 3.0 (line 43)\n      return = 6.0 (line 44)\n"));
		assertTrue(out, out.contains("\n      return = shop (line 48)\n"));
	}

	/** shop.jar beside the compiled class */
	private static File jarOfShop(File classes) throws Exception {
		// The jar holds just the one class entry and no manifest. Because it sits in the temporary
		// folder, the instrumented copy shopI.jar is expected beside it.
		File jar = new File(classes, "shop.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			out.putNextEntry(new ZipEntry("demo/Shop.class"));
			out.write(Files.readAllBytes(new File(classes, "demo/Shop.class").toPath()));
		}
		return jar;
	}

	@Test
	public void runsAProgramFromAJarWithFullLoggingOnlyForItsWhys() throws Exception {
		File classes = TestPrograms.compile("demo/Shop.java");
		File jar = jarOfShop(classes);
		// The class file is removed so that only the jar holds Shop.
		new File(classes, "demo/Shop.class").delete();
		String out = TestPrograms.output(() -> Collector.main(new String[] { jar.getPath(), "demo.Shop", "demo/Shop.sell" }));

		assertTrue(new File(classes, "shopI.jar").exists());
		assertTrue(out, out.contains(PROGRAM_OUTPUT));
		// These values come from the call that asks for 10. Since sell is a why, its locals and
		// parameters are still logged there.
		assertTrue(out, out.contains("\n        local left = 2 → -8 (line 11)\n        parameter amount = 10 (line 12)\n"));
		// main is outside whys: its calls and the exception are logged, its locals are not
		assertTrue(out, out.contains("\n        exception java.lang.IllegalStateException: only 2 left (line 13)\n"
				+ "    java/lang/IllegalStateException.getMessage\n"));
		assertFalse(out, out.contains("local e"));
	}

	@Test
	public void logsListedFieldsOutsideWhysAndKeepsWideFieldWrites() throws Exception {
		File classes = TestPrograms.compile("demo/Shop.java");
		// There are no whys here, so only writes to the listed fields are logged, in whichever
		// method makes them.
		String out = TestPrograms.output(() -> Collector.main(new String[] { classes.getPath(), "demo.Shop",
				"-field", "demo/Shop.sold", "-field", "demo/Shop.total", "-field", "demo/Shop.rate" }));

		assertTrue(out, out.contains(PROGRAM_OUTPUT));
		assertTrue(out, out.contains("\n      field sold = 0 → 1 (line 16)\n"));
		assertTrue(out, out.contains("\n      field total = 0 → 5 (line 34)\n"));
		// rate is a double, so its write takes two stack slots; it must still be logged with its
		// old and new value.
		assertTrue(out, out.contains("\n      field rate = 1.5 → 3.0 (line 43)\n"));
		assertFalse(out, out.contains("field stock"));
	}

	@Test
	public void printsUsageWithTooFewArguments() throws Exception {
		// With fewer than two arguments, main prints the usage line and returns before anything is
		// instrumented.
		assertTrue(TestPrograms.output(() -> Collector.main(new String[] { "classes" })).startsWith("Usage: Collector"));
	}

	@Test
	public void jarInstrumenterWritesAnInstrumentedCopy() throws Exception {
		File classes = TestPrograms.compile("demo/Shop.java");
		File jar = jarOfShop(classes);
		// JarInstrumenter's own entry point writes the instrumented copy as shopI.jar beside its
		// input.
		TestPrograms.output(() -> JarInstrumenter.main(new String[] { jar.getPath() }));

		try (JarFile copy = new JarFile(new File(classes, "shopI.jar"))) {
			byte[] bytes = copy.getInputStream(copy.getEntry("demo/Shop.class")).readAllBytes();
			// ISO-8859-1 maps each byte to one char, so the class bytes can be searched for the
			// logger's name as text.
			assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains(LOGGER));
		}
		File plugins = new File(classes, "plugins");
		plugins.mkdir();
		File plugin = new File(plugins, "shop.jar");
		// A jar inside a plugins folder comes back as given, not instrumented; here it does not
		// even exist.
		assertEquals(plugin, JarInstrumenter.instrumentJar(plugin, new Statistics()));
		File notAJar = new File(classes, "demo/Shop.class");
		assertEquals(notAJar, JarInstrumenter.instrumentJar(notAJar, new Statistics()));
		// a bare name, as in the jar's own folder (the working directory)
		File bare = new File("bare-shop.jar");
		Files.copy(jar.toPath(), bare.toPath());
		try {
			// A name with no parent folder must still yield an instrumented copy. delete returning
			// true shows the copy was written.
			assertTrue(JarInstrumenter.instrumentJar(bare, new Statistics()).delete());
		} finally {
			bare.delete();
		}
	}

	@Test
	public void firstInstrumenterRewritesClassFilesInPlace() throws Exception {
		File classes = TestPrograms.compile("demo/Shop.java");
		File classFile = new File(classes, "demo/Shop.class");
		byte[] before = Files.readAllBytes(classFile.toPath());
		assertFalse(new String(before, StandardCharsets.ISO_8859_1).contains(LOGGER));

		// Instrumenter.main rewrites the folder's class files in place, so the same file now
		// refers to the logger.
		Instrumenter.main(new String[] { classes.getPath() });

		assertTrue(new String(Files.readAllBytes(classFile.toPath()), StandardCharsets.ISO_8859_1).contains(LOGGER));
	}
}
