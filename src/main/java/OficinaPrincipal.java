/*
 * Launcher that keeps starting a child JVM until it ends with a terminal exit code. It turns slash
 * options and plain arguments into a parameter file path and a company number with an optional
 * drive, and builds a command line from them. It then starts the child and pumps its output and
 * error streams through two reader threads, optionally into a log. When the child exits with 2 the
 * next round runs the updater instead, and after the updater exits with 0 the normal child runs
 * again. A shutdown hook kills the child, stops the readers and closes the log.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class OficinaPrincipal {
	private static final String PARAMETRO_AYUDA = "/?";

	private static final String PARAMETRO_FICHERO = "/f:";
	private static final String PARAMETRO_EMPRESA_LOCAL = "/e:";
	private static final String PARAMETRO_LOG = "/log";

	/**
	 * Shared between main, getThread and the shutdown hook; destroy resets each to null so a later
	 * call skips what is already released.
	 */
	private static Process process = null;
	private static Thread tLecturaNormal = null;
	private static Thread tLecturaError = null;
	private static LogBuffer log;

	private static class ShutdownThread extends Thread {
		public void run() {
			destroy();
		}
	}

	/**
	 * Runs from the shutdown hook. Each step swallows its own exception, so a failure killing the
	 * child still lets the readers stop and the log close.
	 */
	private static void destroy() {

		if (process != null)
			try {
				process.destroy();
			} catch (Exception ex) {
			} finally {
				process = null;
			}
		if (tLecturaNormal != null) {
			try {
				tLecturaNormal.stop();
			} catch (Exception ex) {
			} finally {
				tLecturaNormal = null;
			}
		}
		if (tLecturaError != null) {
			try {
				tLecturaError.stop();
			} catch (Exception ex) {
			} finally {
				tLecturaError = null;
			}
		}

		if (log != null) {
			log.close();
			log = null;
		}
	}

	public static void main(String args[]) {
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());

		String ficheroConParametros = null;
		// Two slots, company number and drive. The /e: option replaces the array with the split
		// result, so /e:5,D gives {"5","D"} and /e:5 gives a one-element array, which is why later
		// code checks the length before reading slot 1.
		String[] numeroEmpresaInstalacionAGC7Local = { "", "" };

		ArrayList<String> restoParametros = new ArrayList<String>();
		boolean logParametro = false;

		for (int i = 0; i < args.length; i++) {
			// Arguments beginning with a slash are options, and unknown ones are ignored;
			// everything else is collected in order as plain arguments.
			if (args[i].substring(0, 1).equals("/")) {
				if (args[i].equalsIgnoreCase(PARAMETRO_AYUDA)) {
					System.out.println("/? Ayuda del programa");
					System.out.println("/log Para crear ficheros de log");
					System.out.println("/f: ruta del fichero de parametros");
					System.out.println("/e: de la forma n,D o solo n donde:");
					System.out.println("          n es el numero de la empresa");
					System.out.println("          D es la letra de unidad donde buscar esa empresa");
					System.out.println(
							"          Si solo se pone n, se presupone que la instalacion de AGC7 esta en C:\\AGC7\\");
					System.out.println("Si no se envia parametros con formato /, presuponemos");

					System.out.println(
							"Primer parametro SI es una ruta de fichero que existe, se presupone formato fichero");
					System.out.println(
							"Primer parametro NO es una ruta de fichero que existe, se presupone numero de empresa en local");
					System.out.println(
							"          En este segundo caso, buscamos un segundo parametro, para la unidad (si no hay, se toma la C)");

					return;
				} else if (args[i].startsWith(PARAMETRO_FICHERO)) {
					// Keeps everything after the prefix, so /f:C:\params.txt yields C:\params.txt.
					ficheroConParametros = args[i].replace(PARAMETRO_FICHERO, "");
				} else if (args[i].startsWith(PARAMETRO_EMPRESA_LOCAL)) {
					numeroEmpresaInstalacionAGC7Local = args[i].replace(PARAMETRO_EMPRESA_LOCAL, "").split(",");
				} else if (args[i].equalsIgnoreCase(PARAMETRO_LOG)) {
					logParametro = true;
				}

			} else
				restoParametros.add(args[i]);
		}

		// The first plain argument counts as the parameter file only if that path exists. With one
		// or two plain arguments they also fill company number and drive, but the file path takes
		// precedence when the command is built.
		if (restoParametros.size() > 0) {
			String ficheroParametros = restoParametros.get(0);

			File fichero = new File(ficheroParametros);
			if (fichero.exists()) {
				ficheroConParametros = restoParametros.get(0);
			}

			if (restoParametros.size() == 1) {
				numeroEmpresaInstalacionAGC7Local[0] = restoParametros.get(0);
			} else if (restoParametros.size() == 2) {
				numeroEmpresaInstalacionAGC7Local[0] = restoParametros.get(0);
				numeroEmpresaInstalacionAGC7Local[1] = restoParametros.get(1);
			}

		}

		// Proceeds when either a parameter file or a non-empty company number was supplied.
		if (!((ficheroConParametros == null || ficheroConParametros.length() <= 0)
				&& (numeroEmpresaInstalacionAGC7Local == null || numeroEmpresaInstalacionAGC7Local.length < 0
						|| numeroEmpresaInstalacionAGC7Local[0].length() <= 0))) {
			// Starts at 0 so the first round launches the normal child.
			int valorSalida = 0;
			// Exit code 2 requests an update run; 1, 3 and 4 end the loop
			while (!(valorSalida == 3 || valorSalida == 1 || valorSalida == 4)) {

				try {
					String cadenaEjecutable = "";
					String classpath = System.getProperty("java.class.path");
					// The updater runs with this JVM's own classpath; the normal child uses the
					// lib folder, the current directory and the main jar.
					if (valorSalida == 2) {
						cadenaEjecutable = "java -cp \"" + classpath + "\" ";
						cadenaEjecutable += "OficinaPrincipalActualizar";
					} else {
						cadenaEjecutable = "java -cp \".\\"+BuilderList.DIR_LIBRERIAS+"\\*;.\\*;agcv2.jar\" ";
						cadenaEjecutable += "agc.exec.OficinaPrincipalProceso";
						if (ficheroConParametros != null && ficheroConParametros.length() > 0) {
							cadenaEjecutable += " " + "\"" + ficheroConParametros + "\"";
							// Example: with parameter file p.txt and /e:5,D the command ends in
							// "p.txt" "D"; without a file it ends in "5" "D".
							if (numeroEmpresaInstalacionAGC7Local.length > 1
									&& numeroEmpresaInstalacionAGC7Local[1] != null
									&& numeroEmpresaInstalacionAGC7Local[1].length() > 0)
								cadenaEjecutable += " " + "\"" + numeroEmpresaInstalacionAGC7Local[1] + "\"";
						} else if (numeroEmpresaInstalacionAGC7Local != null && numeroEmpresaInstalacionAGC7Local.length >= 0
								&& numeroEmpresaInstalacionAGC7Local[0].length() > 0) {
							cadenaEjecutable += " " + "\"" + numeroEmpresaInstalacionAGC7Local[0] + "\"";
							if (numeroEmpresaInstalacionAGC7Local.length > 1
									&& numeroEmpresaInstalacionAGC7Local[1] != null
									&& numeroEmpresaInstalacionAGC7Local[1].length() > 0)
								cadenaEjecutable += " " + "\"" + numeroEmpresaInstalacionAGC7Local[1] + "\"";
						} else {
							System.err.println("Error en los parametros.");
							return;
						}
					}

					// The log is reopened for each round and must exist before getThread runs,
					// because each reader captures the log value when it is created.
					if (log != null) {
						log.close();
						log = null;
					}
					if (logParametro)
						log = new LogBuffer();

					String cadena = "Ejecutable:" + cadenaEjecutable;
					System.out.println(cadena);
					if (log != null)
						log.write(cadena, false);

					process = Runtime.getRuntime().exec(cadenaEjecutable);

					tLecturaNormal = getThread(process, false);

					tLecturaError = getThread(process, true);

					// Polls every five seconds and stops waiting as soon as either stream reaches
					// its end; waitFor then blocks until the child exits and returns the code that
					// drives the next round.
					while (tLecturaNormal.isAlive() && tLecturaError.isAlive()) {
						try {
							Thread.currentThread().sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					valorSalida = process.waitFor();
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					// An exception ends the loop, since 1 is a terminal code.
					valorSalida = 1;
				}
			}

		} else
			System.err.println("Falta fichero de parametros del programa.");

	}

	/**
	 * Wraps the chosen child stream in a reader and starts a thread that copies its lines. The
	 * error flag picks stderr or stdout, both as the source and as the place lines are echoed.
	 */
	private static Thread getThread(Process process, boolean error) {

		InputStream is = null;
		if (error)
			is = process.getErrorStream();
		else
			is = process.getInputStream();

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		Runnable lectura = new OficinaPrincipalLeer(br, error, log);
		Thread tLectura = new Thread(lectura);

		tLectura.start();
		return tLectura;
	}

}
