/*
 * Adds binary downloads of one file or of a remote directory tree to the Commons Net FTP client.
 * downloadDirectory recurses into subfolders, sends each plain file through downloadSingleFile and
 * ANDs all the results together. The public flag skips any path ending in Version.txt and reports
 * that file as a success.
 */
package agc.comun;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPCliente extends FTPClient {

	private static final String FICHERO_VERSION = "Version.txt";

	// Mientras es true no se descarga Version.txt
	public boolean saltarFicheroVersion_txt = false;

	public boolean downloadSingleFile(String remotePath, String localPath) throws IOException {
		if (saltarFicheroVersion_txt && remotePath.endsWith(FICHERO_VERSION))
			return true;
		setFileType(FTP.BINARY_FILE_TYPE);
		try (InputStream in = retrieveFileStream(remotePath)) {
			if (in == null)
				return false;
			Files.copy(in, Paths.get(localPath), StandardCopyOption.REPLACE_EXISTING);
		}
		// Reads the server's final transfer reply, which has to come after the try block has
		// closed the stream.
		return completePendingCommand();
	}

	public boolean downloadDirectory(String remoteDir, String localDir) {
		boolean resultado = true;
		try {
			for (FTPFile fichero : listFiles(remoteDir)) {
				String nombre = fichero.getName();
				if (nombre.equals(".") || nombre.equals(".."))
					continue;
				if (fichero.isDirectory()) {
					File directorio = new File(localDir, nombre);
					directorio.mkdirs();
					// Names are appended directly, so both directory arguments must already end in
					// a separator.
					resultado &= downloadDirectory(remoteDir + nombre + "/", directorio.getPath() + File.separator);
				} else
					resultado &= downloadSingleFile(remoteDir + nombre, localDir + nombre);
			}
		} catch (IOException e) {
			e.printStackTrace();
			resultado = false;
		}
		return resultado;
	}
}
