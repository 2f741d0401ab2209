/*
 * Reads the template file StatementGeneratorMethods.txt from the working directory and prints it
 * once per Types constant, each copy preceded by a comment header naming the type.
 */
package cmu.samplej.instrumentation.instruction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StatementGeneratorBuilder {

	enum Types {
		BOOLEAN, BYTE, SHORT, CHAR, INT;
	}


	public static void main(String[] args) throws IOException {

		String fileName = "StatementGeneratorMethods.txt";
		File file = new File(fileName);
		if(!file.exists()){
			throw new RuntimeException(file +" does not exist");
		}
		
		String content = readFile(file);

		for (Types t : Types.values()) {
			System.out.println("\t// "+t.toString().toLowerCase());
			// replaceAll takes "TYPE" as a regex, a literal here, and substitutes the lowercase
			// name, e.g. "int".
			System.out.println(content.replaceAll("TYPE", t.toString().toLowerCase()));
			System.out.println();
		}

	}

	private static String readFile(File file) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(file.getPath()));
		return new String(encoded, StandardCharsets.UTF_8);
	}

}
