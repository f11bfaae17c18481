/*
 * Writes a manifest of the library folder, one line per regular file with its name and its byte
 * length separated by a semicolon, into List.txt beside that folder. The updater downloads the
 * same list and compares each size with the local copy to decide what to fetch and what to delete.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class BuilderList {

	public static String FICHERO_LIST = "List.txt";
	public static String DIR_LIBRERIAS="lib";
	
	public static void main(String[] args) {
		// Default is the lib folder under the working directory.
		File directorio = new File("."+File.separator+DIR_LIBRERIAS+File.separator);
		if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
			try {
				// An argument already ending in the library folder name is used as is; any other,
				// such as /opt/app, becomes /opt/app/lib/.
				if (args[0].endsWith(DIR_LIBRERIAS) || args[0].endsWith(DIR_LIBRERIAS+File.separator))
					directorio = new File(args[0]);
				else {
					directorio = new File(args[0]);
					directorio = new File(directorio.getAbsolutePath() + File.separator+DIR_LIBRERIAS+File.separator);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (directorio.exists()) {
			// List of files to be described.
			File[] ficheros = directorio.listFiles();
			try {
				FileOutputStream out = new FileOutputStream(new File(directorio.getParent() + File.separator + FICHERO_LIST));
				for (File fichero : ficheros) {
					if (fichero.isFile()) {
						// Lines end in CRLF and carry the same size text the updater computes, so
						// splitting at the first semicolon gives back name and size.
						String linea = fichero.getName()+";"+OficinaPrincipalActualizar.generateFileSize(fichero.getAbsolutePath())+"\r\n";
						out.write(linea.getBytes());
					}
				}
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("ERROR no existe el directorio:"
					+ (args != null && args.length > 0 ? args[0] : directorio.getPath()));
		}

	}

}
