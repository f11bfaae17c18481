/*
 * Checks that BuilderList.main writes a List.txt of "name;size" lines, each ending in CRLF, for
 * the files in a lib folder, and places it beside that folder. The output must be the same when
 * the argument is the Java folder, when it is lib itself, and when a separate JVM runs with no
 * argument inside Java. A folder that does not exist must only print an error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuilderListTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private List<String> lineas(File lista) throws Exception {
		String contenido = new String(Files.readAllBytes(lista.toPath()));
		// Every line, the last one included, must end in CRLF. Sorting makes the comparison
		// independent of the order in which files are listed.
		assertTrue(contenido.endsWith("\r\n"));
		String[] lineas = contenido.split("\r\n");
		Arrays.sort(lineas);
		return Arrays.asList(lineas);
	}

	@Test
	public void escribeListTxtJuntoALib() throws Exception {
		File java = carpeta.newFolder("Java");
		File lib = new File(java, "lib");
		lib.mkdir();
		Files.write(new File(lib, "a.jar").toPath(), new byte[1000]);
		Files.write(new File(lib, "b.txt").toPath(), "hola\r\n".getBytes());
		File lista = new File(java, "List.txt");
		// The size of b.txt counts its CRLF: "hola\r\n" is 6 bytes.
		List<String> esperado = Arrays.asList("a.jar;1000", "b.txt;6");

		BuilderList.main(new String[] { java.getPath() });
		assertEquals(esperado, lineas(lista));

		lista.delete();
		BuilderList.main(new String[] { lib.getPath() });
		assertEquals(esperado, lineas(lista));

		lista.delete();
		String javaBin = System.getProperty("java.home") + "/bin/java";
		// Runs the compiled classes with no arguments and with Java as the working directory, to
		// cover the call that has no path.
		Process proceso = new ProcessBuilder(javaBin, "-cp", new File("target/classes").getAbsolutePath(), "BuilderList")
				.directory(java).inheritIO().start();
		assertEquals(0, proceso.waitFor());
		assertEquals(esperado, lineas(lista));
	}

	@Test
	public void directorioInexistenteNoEscribeNada() throws Exception {
		File raiz = carpeta.getRoot();
		String ruta = new File(raiz, "noexiste").getPath();
		ByteArrayOutputStream errores = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(errores, true));
		try {
			BuilderList.main(new String[] { ruta });
		} finally {
			System.setErr(err);
		}
		assertTrue(errores.toString().contains("ERROR no existe el directorio:" + ruta));
		assertFalse(new File(raiz, "List.txt").exists());
	}
}
