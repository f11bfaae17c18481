/*
 * Updater that the launcher runs when the main program exits with 2. It locates the folder holding
 * its own jar or class files and connects anonymously in passive mode to an FTP server. From there
 * it either syncs the lib folder against the remote List.txt and then fetches the main jar, or
 * copies the remote Classes folder. It ends with System.exit(0) on success and 3 on failure, which
 * the launcher treats as restart and stop. Lib syncing goes by size: listed files whose local
 * length differs are downloaded with retries, and local lib files absent from the list are
 * deleted.
 */
import agc.comun.FTPCliente;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPReply;

public class OficinaPrincipalActualizar {

	public static void main(String[] args) {
		boolean resultadoActualizacion = true;
		System.out.println("Inicio Actualizacion programa");
		// Ruta al directorio en el servidor FTP al que accederas
		String remoteDirPath = "/Java/";

		// Ruta donde se guardaran los nuevos archivos
		ClassLoader cl = OficinaPrincipalActualizar.class.getClassLoader();
		// Tries version.txt, then its own class file, then the code source location, only to learn
		// where the program is installed.
		URL confURL = cl.getResource("version.txt");
		if (confURL == null) {
			confURL = cl.getResource("OficinaPrincipalActualizar.class");
			if (confURL == null)
				confURL = OficinaPrincipalActualizar.class.getProtectionDomain().getCodeSource().getLocation();
		}
		cl = null;
		System.gc();
		if (confURL != null) {
			System.out.println("Ruta local: " + confURL.toString());
			boolean esFicheroJAR = false;
			if (confURL.toString().toUpperCase().endsWith(".JAR")) {
				esFicheroJAR = true;
			} else if (confURL.toString().toUpperCase().contains(".JAR!")) {
				esFicheroJAR = true;
				try {

					confURL = new URL(confURL.getPath().substring(0,confURL.getPath().toUpperCase().indexOf(".JAR!")+4));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			try {
				File fichero = new File(confURL.toURI());
				if (fichero.exists()) {
					// The installation folder is the parent of the jar or class file, with a
					// trailing separator added so later concatenations form valid paths.
					String saveDirPath = fichero.getParent();
					if (!saveDirPath.endsWith(File.separator) && !saveDirPath.endsWith("/"))
						saveDirPath += File.separator;
					System.out.println("directorio descarga: " + saveDirPath);
					// Paths containing any of these markers are skipped without updating; the
					// result stays true, so the exit code is 0.
					if (!saveDirPath.contains("Tomcat") && !saveDirPath.contains("agc8") && !saveDirPath.contains("agcv2")) {

						// Crear cliente FTP
						FTPCliente ftpClient = new FTPCliente();		
						// Conectar al servidor FTP
						ftpClient.connect("updates.example");
						int reply = ftpClient.getReplyCode();
						System.out.println("Reply: " + reply);
						if (!FTPReply.isPositiveCompletion(reply)) {
							ftpClient.disconnect();
							System.err.println("FTP server refused connection.");
							resultadoActualizacion = false;
						} else {
							// Usuario y contrasena (cadena vacia para anonimo)
							ftpClient.enterLocalPassiveMode();
							ftpClient.login("anonymous", "");
							
							if (esFicheroJAR) {
								// In jar mode the list, the lib files and the main jar are fetched
								// in that order, and only the main jar's download result becomes
								// the overall result.
								ftpClient.saltarFicheroVersion_txt=false;

								// Obtener lista de archivos en el directorio remoto
								List<Map<String, String>> archivosRemoto = descargarListaArchivos(remoteDirPath, saveDirPath,
										ftpClient);
								// A null list means List.txt could not be downloaded or read; the
								// IOException lands in the catch below and leads to exit code 3.
								if (archivosRemoto == null)
									throw new IOException("No se pudo leer " + BuilderList.FICHERO_LIST);

								File libDir = new File(saveDirPath+BuilderList.DIR_LIBRERIAS+"/");
								// mkdir creates only the last level, which is enough because
								// saveDirPath already exists as the jar's parent.
								if (!libDir.exists()&&!libDir.mkdir()) {
									System.err.println("Error al crear el directorio 'libs'.");
									ftpClient.disconnect();
									System.exit(3);// Error en la actualizacion
								}

								descargarArchivos(archivosRemoto, remoteDirPath, saveDirPath, ftpClient, 5);
								// Runs after the downloads, so local lib files not named in the
								// list are removed.
								eliminarArchivosQueNoestanEnLista(archivosRemoto, saveDirPath);
								resultadoActualizacion = ftpClient.downloadSingleFile(remoteDirPath+"agcv2.jar",saveDirPath+"agcv2.jar");
								System.out.println("Descargado fichero JAR");

							} else {
								// Version.txt is skipped in the folder copy and fetched separately
								// only after the folder download succeeds, so the local version
								// file changes only once the classes are in place.
								ftpClient.saltarFicheroVersion_txt=true;
								boolean resultado=ftpClient.downloadDirectory(remoteDirPath+"Classes/", saveDirPath);
								if (resultado) {
									ftpClient.saltarFicheroVersion_txt=false;
									resultadoActualizacion = ftpClient.downloadSingleFile(remoteDirPath+ "Classes/" + "Version.txt",saveDirPath + "Version.txt");
								} else {
									resultadoActualizacion=false;
									System.err.println("error en la descarga del directorio");
								}
								System.out.println("Descargado ficheros CLASS");
							}

							// Logout y desconectar del servidor FTP
							ftpClient.logout();
							ftpClient.disconnect();
						}
					} else
						System.out.println("Ordenador de Fuentes, no se actualiza automaticamente");
				} else {
					System.err.println("no se encuentra el fichero para conseguir la ruta de descarga.");
					resultadoActualizacion = false;
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
				resultadoActualizacion = false;

			} catch (IOException e1) {
				e1.printStackTrace();
				resultadoActualizacion = false;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				resultadoActualizacion = false;
			}

		} else {
			System.err.println("No se encuentra la ruta donde descargar la actualizacion");
			resultadoActualizacion = false;
		}
		System.out.println("Fin Actualizacion programa");
		if (resultadoActualizacion) {
			System.exit(0);// Forzamos la finalizacion del proceso
		} else {
			System.exit(3);// Error en la actualizacion
		}

	}	

	/**
	 * Downloads List.txt into saveDirPath and parses it into maps with keys nombre and size.
	 * Returns null when the download fails or reading throws, and an empty list for an empty file;
	 * malformed lines are reported and skipped.
	 */
	public static List<Map<String, String>> descargarListaArchivos(String remoteDirPath, String saveDirPath,
			FTPCliente ftpClient) {
		List<Map<String, String>> archivos = new ArrayList<>();
		try {
			// Descargar el archivo TXT desde el servidor FTP
			if (!ftpClient.downloadSingleFile(remoteDirPath + BuilderList.FICHERO_LIST, saveDirPath + BuilderList.FICHERO_LIST))
				return null;

			// Obtener el nombre del archivo y su contenido

			String fileName = new File(BuilderList.FICHERO_LIST).getName();
			String filePath = saveDirPath + fileName;
			System.out.println(filePath);
			// Leer contenido del archivo
			try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
				String linea;
				while ((linea = br.readLine()) != null) {
					// A limit of 2 splits at the first semicolon only: a.jar;1234 gives name a.jar
					// and size 1234, while a line without a semicolon gives one part and is
					// rejected.
					String[] parts = linea.split(";", 2);
					if (parts.length == 2) {
						Map<String, String> archivo = new HashMap<>();
						archivo.put("nombre", parts[0]);
						archivo.put("size", parts[1]);
						archivos.add(archivo);
					} else {
						System.err.println("La l\u00c3\u00adnea no tiene el formato esperado: " + linea);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return archivos;
	}

	/**
	 * For each listed entry, compares the listed size with the local file length and downloads
	 * only on mismatch, retrying up to maxIntentos times. Failed fetches are printed, not thrown,
	 * so the loop goes on with the remaining files.
	 */
	public static void descargarArchivos(List<Map<String, String>> archivosRemoto, String remoteDirPath,
			String saveDirPath, FTPCliente ftpClient, int maxIntentos) {
		for (Map<String, String> archivo : archivosRemoto) {
			String nombre = archivo.get("nombre");
			String fileSize = archivo.get("size");

			String remoteFilePath = remoteDirPath + BuilderList.DIR_LIBRERIAS + "/" + nombre;
			String localFilePath = saveDirPath + BuilderList.DIR_LIBRERIAS+File.separator + nombre;

			boolean descargado = false;
			boolean seDebeDescargar = true;
			int intentos = 0;

			try {
				// A missing local file has length 0, so it is downloaded unless the listed size is
				// also 0.
				seDebeDescargar = !fileSize.equals(generateFileSize(localFilePath));

			} catch (IOException e) {
				seDebeDescargar = true;
			} catch (NoSuchAlgorithmException e) {
				seDebeDescargar = true;
			}

			// Example with maxIntentos 5: a file whose downloaded length keeps differing from the
			// list is deleted after each attempt, tried five times, then reported.
			while (!descargado && intentos < maxIntentos && seDebeDescargar) {
				System.out.println("Descargando archivo: " + nombre);
				try {
					ftpClient.downloadSingleFile(remoteFilePath, localFilePath);
					String sizeLocal = generateFileSize(localFilePath);
					if (fileSize.equals(sizeLocal)) {
						descargado = true;
					} else {
						System.out.println("El fileSize no coincide para el archivo: " + nombre);
						// Removing the wrong-sized copy means none is left behind if the retries
						// run out.
						new File(localFilePath).delete();

					}
				} catch (IOException e) {

					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e);
				}
				intentos++;
			}

			if (!descargado && seDebeDescargar) {
				System.out.println("No se pudo descargar el archivo despu\u00c3\u00a9s de " + maxIntentos + " intentos: " + nombre);
			}
		}
	}

	/**
	 * Returns only the file length in bytes as decimal text, so a missing file yields "0".
	 * BuilderList uses the same method, so listed sizes and local sizes compare as equal strings.
	 */
	public static String generateFileSize(String filePath) throws IOException, NoSuchAlgorithmException {
		File fichero = new File(filePath);
		return String.valueOf(fichero.length());
	}

	/**
	 * Deletes each regular file in the lib folder whose name matches no listed entry exactly;
	 * subfolders are left untouched.
	 */
	public static void eliminarArchivosQueNoestanEnLista(List<Map<String, String>> archivosRemoto,
			String saveDirPath) {
		File directorio = new File(saveDirPath+BuilderList.DIR_LIBRERIAS+"/");
		File[] ficheros = directorio.listFiles();
		for (File fichero : ficheros) {
			if (fichero.isFile()) {
				boolean encontrado = false;
				for (Map<String, String> archivo : archivosRemoto) {
					String nombre = archivo.get("nombre");
					if (fichero.getName().equals(nombre)) {
						encontrado = true;
						break;
					}

				}
				if (!encontrado) {
					fichero.delete();
				}
			}
		}
	}
}
