package cmu.samplej.instrumentation;

import cmu.samplej.Statistics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import jdk.internal.org.objectweb.asm.tree.ClassNode;

public class JarInstrumenter {

	private static final String PLUGINS = "plugins";
	
	public static void main(String[] args) throws Exception {
		// args[0] is the jar path; the printed file is the instrumented copy, or the input when it
		// was skipped.
		File jarFile = new File(args[0]);
		jarFile = JarInstrumenter.instrumentJar(jarFile, new Statistics());
		System.out.println(jarFile);
	}

	/**
	 * Static copy buffer reused for every non-class entry.
	 */
	static byte[] buf = new byte[1024];
	public static File instrumentJar(File jarFile, Statistics stats) throws IOException {
		if (!jarFile.getName().endsWith(".jar")) {
			return jarFile;
		}
		
		Path parentFile = jarFile.getAbsoluteFile().getParentFile().toPath();
		if (isPlugin(parentFile)) {
			// jars inside a plugins folder are left unchanged
			return jarFile;
		}
		
		String jarName = jarFile.getName();
		System.out.println("instrument jar: " + jarName);
		
		// For example lib/app.jar gives lib/appI.jar, and an existing file of that name is deleted
		// first.
		jarName = jarName.substring(0, jarName.lastIndexOf('.'));
		
		File out = new File(parentFile + "//"+ jarName + "I.jar");
		Files.deleteIfExists(out.toPath());
		out.createNewFile();
		
		try (final JarFile jf = new JarFile(jarFile);
				final ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(out))) {
			final Enumeration<JarEntry> enu = jf.entries();
			InputStream in;
			
			Instrumenter instr = new Instrumenter(stats);
			
			while (enu.hasMoreElements()) {
				final JarEntry entry = enu.nextElement();
				try {
					zipOut.putNextEntry(new ZipEntry(entry.getName()));
				} catch (final ZipException e) {
					// A repeated entry name is skipped, so the first entry with that name is the
					// one copied.
					if (e.getMessage().contains("duplicate entry")) {
						continue;
					}
				}
				in = jf.getInputStream(entry);
				if (!entry.getName().endsWith(".class")) {
					int len;
					while ((len = in.read(buf)) > 0) {
						zipOut.write(buf, 0, len);
					}
				} else {
					// Classes go through the stream methods, so nameToClassNode stays empty during
					// jar runs.
					ClassNode classNode = instr.createClassNode(in);
					instr.addLogging(classNode);
					instr.writeClass(classNode, zipOut);
				}
				in.close();

			}
		}
		return out;
	}

	private static boolean isPlugin(Path path) {
		// Checks each name in the path, for example /x/plugins/lib matches; the root has no name
		// and is not part of the iteration.
		for (Path p : path) {
			if (PLUGINS.equals(p.getFileName().toString())) {
				return true;
			}
		}
		return false;
	}
}
