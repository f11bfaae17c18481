/*
 * Appends lines to a file named from its creation time to the millisecond, and prefixes error
 * lines with "ERROR: ". Write and close synchronize on the instance, and a null writer makes both
 * do nothing.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogBuffer {
	private BufferedWriter out;

	public LogBuffer() {
		String nombre = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".txt";
		try {
			out = new BufferedWriter(new FileWriter(nombre, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void write(String linea, boolean error) {
		if (out == null)
			return;
		try {
			out.write((error ? "ERROR: " : "") + linea);
			out.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void close() {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Clearing the writer makes any later write or close a no-op.
			out = null;
		}
	}
}
