/*
 * Runs the built OficinaPrincipal.jar in new JVMs started from temporary install folders, then
 * checks their console output, exit codes, log files and downloaded files. construirAgcv2 compiles
 * the OficinaPrincipalProceso source in the stubs folder into agcv2.jar once for the class.
 * iniciarServidor publishes a Java tree to an anonymous FTP user, instalacion copies both jars
 * into a new folder, and ejecutar runs java there and records the output and exit code. servidor
 * and proceso are kept in fields so that pararServidor can stop them after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.spi.ToolProvider;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the programs as users do, from an install folder, against an FTP server on 127.0.0.1:21.
public class OficinaPrincipalIT {

	/**
	 * These paths are made absolute when the class loads, so they still point into the project
	 * while child processes run in other folders.
	 */
	private static final File STUBS = new File("stubs").getAbsoluteFile();
	private static final File JAR = new File("target/OficinaPrincipal.jar").getAbsoluteFile();
	private static final File AGCV2 = new File("target/agcv2.jar").getAbsoluteFile();

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private FtpServer servidor;
	private int codigo;
	private Process proceso;
	/**
	 * The stubs folder comes first, so its entries take precedence over the real PATH.
	 * lanzadorSinJavaEnPathTermina replaces this value with the temporary root before it calls
	 * ejecutar.
	 */
	private String path = STUBS + File.pathSeparator + System.getenv("PATH");

	@BeforeClass
	public static void construirAgcv2() {
		String clases = new File("target/agcv2").getPath();
		// A nonzero javac status fails here, before any test in the class runs.
		assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", clases,
				new File(STUBS, "agc/exec/OficinaPrincipalProceso.java").getPath()));
		// Packing with -C clases . puts agc/exec at the root of the jar, which matches the
		// package.
		assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", AGCV2.getPath(), "-C",
				clases, "."));
	}

	@After
	public void pararServidor() {
		// A test may finish without having started a server, so both fields are checked for null.
		if (servidor != null)
			servidor.stop();
		if (proceso != null)
			proceso.destroy();
	}

	// Java/lib/ con a.jar y b.txt, Java/List.txt que ademas pide c.jar con otro tamano,
	// Java/agcv2.jar y Java/Classes/ con una subcarpeta y Version.txt
	private void iniciarServidor() throws Exception {
		File raiz = carpeta.newFolder("servidor");
		File java = new File(raiz, "Java");
		new File(java, "lib").mkdirs();
		new File(java, "Classes/sub").mkdirs();
		escribir(new File(java, "lib/a.jar"), "contenido de a");
		escribir(new File(java, "lib/b.txt"), "hola");
		escribir(new File(java, "lib/c.jar"), "corto");
		// c.jar is listed as 999 bytes but holds only 5 ("corto"), so its size never matches.
		// a.jar ("contenido de a", 14) and b.txt ("hola", 4) do match their listed sizes.
		escribir(new File(java, "List.txt"), "a.jar;14\r\nb.txt;4\r\nc.jar;999\r\n");
		Files.copy(AGCV2.toPath(), new File(java, "agcv2.jar").toPath());
		escribir(new File(java, "Classes/X.class"), "x");
		escribir(new File(java, "Classes/sub/Y.class"), "y");
		escribir(new File(java, "Classes/Version.txt"), "v2");

		FtpServerFactory fabrica = new FtpServerFactory();
		ListenerFactory escucha = new ListenerFactory();
		escucha.setServerAddress("127.0.0.1");
		escucha.setPort(21);
		fabrica.addListener("default", escucha.createListener());
		BaseUser anonimo = new BaseUser();
		anonimo.setName("anonymous");
		// No password is set, and the home directory is the temporary root, so Java/ sits at the
		// top of the remote tree.
		anonimo.setHomeDirectory(raiz.getPath());
		fabrica.getUserManager().save(anonimo);
		servidor = fabrica.createServer();
		servidor.start();
	}

	private static void escribir(File fichero, String texto) throws Exception {
		Files.write(fichero.toPath(), texto.getBytes());
	}

	private File instalacion(String nombre) throws Exception {
		File carpetaInstalacion = carpeta.newFolder(nombre);
		Files.copy(JAR.toPath(), new File(carpetaInstalacion, JAR.getName()).toPath());
		Files.copy(AGCV2.toPath(), new File(carpetaInstalacion, AGCV2.getName()).toPath());
		return carpetaInstalacion;
	}

	// Ejecuta java como un usuario, con stubs/ primero en PATH y updates.example en esta maquina
	private String ejecutar(File directorio, String... argumentos) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("java").directory(directorio).redirectErrorStream(true);
		// Appending to command() places the arguments after "java".
		pb.command().addAll(Arrays.asList(argumentos));
		pb.environment().put("PATH", path);
		// JAVA_TOOL_OPTIONS is also read by every JVM that the child starts, so each of them
		// resolves host names through the hosts file in stubs.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Djdk.net.hosts.file=" + new File(STUBS, "hosts"));
		proceso = pb.start();
		// Output is read to the end before waitFor, so the child does not stall on a full pipe.
		// stderr arrives here too, because redirectErrorStream merges it.
		String salida = new String(proceso.getInputStream().readAllBytes());
		codigo = proceso.waitFor();
		// Echoes the output so the child's output shows up in the test report.
		System.out.println(salida);
		return salida;
	}

	private static String leer(File fichero) throws Exception {
		return new String(Files.readAllBytes(fichero.toPath()));
	}

	@Test
	public void lanzadorConLogActualizaYVuelveAEmpezar() throws Exception {
		iniciarServidor();
		File instalacion = instalacion("instalacion");
		escribir(new File(instalacion, "params.txt"), "parametros");

		// OficinaPrincipalProceso exits 2 while the folder has no List.txt and 1 once it has one.
		// The expected sequence is therefore a process run, an update that writes List.txt, and a
		// second process run that ends the loop.
		String salida = ejecutar(instalacion, "-cp", JAR.getName(), "OficinaPrincipal", "/log", "params.txt");

		assertEquals(0, codigo);
		// split(...).length - 1 counts occurrences as long as the output does not end with the
		// marker. The three Ejecutable lines are the two process runs and the one update run.
		assertEquals(3, salida.split("Ejecutable:").length - 1);
		assertEquals(2, salida.split("OficinaPrincipalProceso params.txt").length - 1);
		assertEquals(2, salida.split("OficinaPrincipalProceso en ejecucion").length - 1);
		assertTrue(salida.contains("Fin Actualizacion programa"));
		// Log names carry a millisecond timestamp, so sorting the files puts them in start order:
		// process, update, process.
		File[] logs = instalacion.listFiles((d, nombre) -> nombre.startsWith("log_"));
		Arrays.sort(logs);
		assertEquals(3, logs.length);
		// i takes the values 0 and 2, which are the two process runs.
		for (int i = 0; i < 3; i += 2) {
			String log = leer(logs[i]);
			// The classpath text is compared literally, backslashes and semicolons included, on
			// any host system.
			assertTrue(log.startsWith("Ejecutable:java -cp \".\\lib\\*;.\\*;agcv2.jar\" agc.exec.OficinaPrincipalProceso \"params.txt\""));
			assertTrue(log.contains("\nOficinaPrincipalProceso params.txt"));
			// Lines the child writes to stderr reach the log with the ERROR: prefix.
			assertTrue(log.contains("\nERROR: OficinaPrincipalProceso en ejecucion"));
		}
		String log = leer(logs[1]);
		assertTrue(log.startsWith("Ejecutable:java -cp \"" + JAR.getName() + "\" OficinaPrincipalActualizar"));
		assertTrue(log.contains("\nFin Actualizacion programa"));
	}

	@Test
	public void lanzadorConEmpresaYUnidad() throws Exception {
		File instalacion = instalacion("instalacion");
		// An empty List.txt makes OficinaPrincipalProceso exit 1 on its first run, so exactly one
		// Ejecutable line is expected and no server is needed.
		escribir(new File(instalacion, "List.txt"), "");

		String salida = ejecutar(instalacion, "-jar", JAR.getName(), "5", "D");

		assertTrue(salida.contains("agc.exec.OficinaPrincipalProceso \"5\" \"D\""));
		assertTrue(salida.contains("\nOficinaPrincipalProceso 5 D"));
		assertEquals(1, salida.split("Ejecutable:").length - 1);
	}

	@Test(timeout = 60000)
	public void lanzadorSinJavaEnPathTermina() throws Exception {
		// The child gets only the temporary root as its PATH. The launcher must still print one
		// Ejecutable line and finish before the timeout.
		path = carpeta.getRoot().getPath();

		String salida = ejecutar(instalacion("instalacion"), "-jar", JAR.getName(), "5", "D");

		assertEquals(1, salida.split("Ejecutable:").length - 1);
	}

	@Test
	public void lanzadorSinNadaQueEjecutar() throws Exception {
		File instalacion = instalacion("instalacion");

		// /? prints the help and starts no child. Running with no arguments reports the missing
		// parameter file instead.
		String salida = ejecutar(instalacion, "-jar", JAR.getName(), "/?");
		assertTrue(salida.contains("/? Ayuda del programa"));
		assertFalse(salida.contains("Ejecutable:"));

		salida = ejecutar(instalacion, "-jar", JAR.getName());
		assertTrue(salida.contains("Falta fichero de parametros del programa."));
		assertFalse(salida.contains("Ejecutable:"));
	}

	@Test
	public void actualizaInstalacionDesdeJar() throws Exception {
		iniciarServidor();
		File instalacion = instalacion("instalacion");
		// Deleting agcv2.jar checks that the update fetches it again from Java/agcv2.jar.
		new File(instalacion, "agcv2.jar").delete();
		File lib = new File(instalacion, "lib");
		lib.mkdir();
		// The local "adio" is 4 bytes, the same as the listed size of b.txt, so it is kept even
		// though the server copy reads "hola". This shows that files whose size matches are not
		// downloaded again.
		escribir(new File(lib, "b.txt"), "adio");
		// viejo.jar does not appear in List.txt and must be deleted.
		escribir(new File(lib, "viejo.jar"), "sobra");

		String salida = ejecutar(instalacion, "-cp", JAR.getName(), "OficinaPrincipalActualizar");

		assertEquals(0, codigo);
		assertEquals("contenido de a", leer(new File(lib, "a.jar")));
		assertEquals("adio", leer(new File(lib, "b.txt")));
		assertFalse(new File(lib, "viejo.jar").exists());
		assertFalse(new File(lib, "c.jar").exists());
		// c.jar never reaches 999 bytes, so exactly five download attempts are expected, and the
		// file must not be left in lib afterwards.
		assertEquals(5, salida.split("Descargando archivo: c.jar").length - 1);
		assertArrayEquals(Files.readAllBytes(AGCV2.toPath()), Files.readAllBytes(new File(instalacion, "agcv2.jar").toPath()));
	}

	@Test
	public void actualizaCarpetaDeClases() throws Exception {
		iniciarServidor();
		File clases = carpeta.newFolder("clases");
		// The updater runs from a folder of loose classes instead of the jar. It must copy
		// Java/Classes into that folder, subfolder and Version.txt included, and must write no
		// List.txt.
		for (String nombre : new String[] { "OficinaPrincipalActualizar.class", "BuilderList.class", "agc/comun/FTPCliente.class" }) {
			new File(clases, nombre).getParentFile().mkdirs();
			Files.copy(new File("target/classes", nombre).toPath(), new File(clases, nombre).toPath());
		}

		// clases comes before the jar on the classpath, so the copied classes are the ones that
		// load.
		ejecutar(clases, "-cp", clases + File.pathSeparator + JAR, "OficinaPrincipalActualizar");

		assertEquals(0, codigo);
		assertEquals("x", leer(new File(clases, "X.class")));
		assertEquals("y", leer(new File(clases, "sub/Y.class")));
		assertEquals("v2", leer(new File(clases, "Version.txt")));
		assertFalse(new File(clases, "List.txt").exists());
	}

	@Test
	public void sinServidorOSinListaTerminaConTres() throws Exception {
		File instalacion = instalacion("instalacion");
		File viejo = new File(instalacion, "lib/viejo.jar");
		viejo.getParentFile().mkdir();
		escribir(viejo, "sobra");

		// With no server listening, the updater must exit 3. The second run expects the same code
		// when the server lacks List.txt, and viejo.jar must still exist after both runs.
		ejecutar(instalacion, "-cp", JAR.getName(), "OficinaPrincipalActualizar");
		assertEquals(3, codigo);

		iniciarServidor();
		new File(carpeta.getRoot(), "servidor/Java/List.txt").delete();
		ejecutar(instalacion, "-cp", JAR.getName(), "OficinaPrincipalActualizar");
		assertEquals(3, codigo);
		assertTrue(viejo.exists());
	}

	@Test
	public void ordenadorDeFuentesNoSeActualiza() throws Exception {
		iniciarServidor();
		// With an install folder named Tomcat, the updater is expected to print "Ordenador de
		// Fuentes", exit 0 and create neither List.txt nor lib.
		File instalacion = instalacion("Tomcat");

		String salida = ejecutar(instalacion, "-cp", JAR.getName(), "OficinaPrincipalActualizar");

		assertEquals(0, codigo);
		assertTrue(salida.contains("Ordenador de Fuentes"));
		assertFalse(new File(instalacion, "List.txt").exists());
		assertFalse(new File(instalacion, "lib").exists());
	}
}
