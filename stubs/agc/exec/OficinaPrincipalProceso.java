// Stand-in for the application held in agcv2.jar, which is not part of this project.
// Prints its arguments on stdout and one line on stderr; exits 2 (asks for an update)
// while the working folder holds no List.txt, and 1 (ends the launcher's loop) once it does.
package agc.exec;

import java.io.File;

public class OficinaPrincipalProceso {

	public static void main(String[] args) {
		System.out.println("OficinaPrincipalProceso " + String.join(" ", args));
		System.err.println("OficinaPrincipalProceso en ejecucion");
		System.exit(new File("List.txt").exists() ? 1 : 2);
	}
}
