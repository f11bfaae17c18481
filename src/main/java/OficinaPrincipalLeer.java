/*
 * Copies a child process stream line by line to this process's stdout or stderr, as the error flag
 * chooses, and also to the log when one was given. run returns at end of stream, and the launcher
 * takes a finished reader as the sign to wait for the child's exit code.
 */
import java.io.BufferedReader;
import java.io.IOException;

public class OficinaPrincipalLeer implements Runnable {
    private BufferedReader br;
    private boolean error;
    
    private LogBuffer log = null;
    
    public OficinaPrincipalLeer(BufferedReader br, boolean error, LogBuffer log) {
        this.br = br; 
        this.error = error;
        
        this.log = log;
        
    }

    public void run() {

        try {
            String aux = br.readLine();
            while (aux != null) {
                
                if (error) System.err.println(aux);
                else System.out.println(aux);
                
                if (log != null) log.write(aux, error);
                
                aux = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
