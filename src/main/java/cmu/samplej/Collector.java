package cmu.samplej;

import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.JarInstrumenter;
import cmu.samplej.instrumentation.instruction.StatementGenerator;
import cmu.samplej.statement.SampleJMethod;

import de.fosd.typechef.featureexpr.FeatureExprFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instruments a program's classes, runs its main class and prints the trace that the
 * instrumented code recorded.
 */
public class Collector {

	/**
	 * Methods, "owner/Name.method", that get the full instrumentation and whose parameters and
	 * branches are recorded.
	 */
	public static Set<String> whys = new HashSet<>();
	/**
	 * Owner internal name to the names of its fields whose writes are logged in every other method.
	 */
	public static Map<String, Set<String>> fields = new HashMap<>();
	/**
	 * The full instrumentation for every method.
	 */
	public static boolean instrumentAll = false;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println(
					"Usage: Collector <classes> <main-class> [-all] [-field owner/Name.field]... [owner/Name.method]...");
			return;
		}
		// Options start after the two positional arguments; "-field" takes the following argument
		// as its value.
		for (int i = 2; i < args.length; i++) {
			if ("-all".equals(args[i])) {
				instrumentAll = true;
			} else if ("-field".equals(args[i])) {
				String field = args[++i];
				// Split at the last dot: "demo/Shop.sold" gives owner "demo/Shop" and field
				// "sold".
				int dot = field.lastIndexOf('.');
				fields.computeIfAbsent(field.substring(0, dot), owner -> new HashSet<>()).add(field.substring(dot + 1));
			} else {
				// Any argument that is not an option names a method for whys.
				whys.add(args[i]);
			}
		}
		Statistics stats = new Statistics();
		File classes = new File(args[0]).getAbsoluteFile();
		// A folder is rewritten in place. Anything else goes through JarInstrumenter, and the file
		// it returns is what gets loaded.
		if (classes.isDirectory()) {
			new Instrumenter(stats, classes.getPath()).run();
		} else {
			classes = JarInstrumenter.instrumentJar(classes, stats);
		}
		// Printed before the program runs, so the counts come before the program's own output.
		System.out.print(stats);

		// The loader asks its parent first. StatementGenerator therefore resolves to the class
		// that print() reads, and program classes that are also on Collector's class path would
		// load uninstrumented.
		ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, Collector.class.getClassLoader());
		// exitAll counts the depth of the method chain from this root at depth 0.
		SampleJMethod root = new SampleJMethod(args[1], null, -1, FeatureExprFactory.True());
		StatementGenerator.currentMethod = root;
		Throwable thrown = null;
		try {
			// The program gets no arguments. Only exceptions thrown by main itself are caught; a
			// missing class or main method propagates.
			loader.loadClass(args[1]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} catch (InvocationTargetException e) {
			thrown = e.getCause();
		}
		// An exception that left main skipped the exits of the methods it left.
		StatementGenerator.currentMethod = root;
		StatementGenerator.print();
		if (thrown != null) {
			System.out.println("main threw " + thrown);
		}
	}
}
