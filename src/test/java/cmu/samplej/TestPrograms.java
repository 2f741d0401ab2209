package cmu.samplej;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/** Compiles the test programs under src/test/resources and captures what code prints. */
public final class TestPrograms {

	public interface Job {
		void run() throws Exception;
	}

	private TestPrograms() {
	}

	/** Compiles the sources, with -g, into a new temporary folder that is not on the class path. */
	public static File compile(String... sources) throws IOException {
		// A new folder per call, kept off the class path, so classes load only through Collector's
		// loader.
		File folder = Files.createTempDirectory("programs").toFile();
		// -g keeps the local variable tables from which locals and branch operands get their
		// names.
		List<String> args = new ArrayList<>(List.of("-g", "-d", folder.getPath()));
		for (String source : sources) {
			args.add("src/test/resources/" + source);
		}
		// The compiler returns 0 on success; null streams mean System's own.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return folder;
	}

	/** What the job printed to System.out. */
	public static String output(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// UTF-8 here matches the decoding below, so "→" survives; autoflush is on.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			// Restored even when the job throws.
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** Forgets the methods and fields that an earlier run chose. */
	public static void resetCollector() {
		// These statics outlive a test within one JVM.
		Collector.whys.clear();
		Collector.fields.clear();
		Collector.instrumentAll = false;
	}
}
