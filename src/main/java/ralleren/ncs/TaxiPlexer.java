/*
 * A launcher screen that registers itself as the static live screen and as a message listener. It
 * then starts AVL_Service with its own Intent's extras, so the service sees OBDAddress and
 * SDUnitOfDistance. The service calls back from its OBD thread, so toasts and text updates are
 * posted to the UI thread. Errors are appended to a text file in the app's files folder.
 */
package ralleren.ncs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The launcher screen: starts AVL_Service with its own Intent's extras and shows the speed and
 * the trip distance.
 */
public class TaxiPlexer extends Activity implements IMessageListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept static so that WriteinLogFile can reach the folder from any thread once a screen
        // has been created.
        filesDir = getFilesDir();
        screen = new TextView(this);
        setContentView(screen);
        taxiPlexer = this;
        // Registering before startService puts the listener in place before the service can
        // report.
        AVL_Service.msg_listeners.put("TaxiPlexer", this);
        startService(new Intent(this, AVL_Service.class).putExtras(getIntent()));
    }

    @Override
    protected void onDestroy() {
        // Cleared on destroy so the service neither toasts on nor draws to a dead Activity.
        AVL_Service.msg_listeners.remove("TaxiPlexer");
        taxiPlexer = null;
        super.onDestroy();
    }

    @Override
    public void exception(String msg) {
        WriteinLogFile("Exception", AVL_Service.get_HHMMSSsss() + "\t" + msg);
    }

    @Override
    public void exceptionToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Shows the speed, already in mph for "Mile", and the trip distance given in metres.
     */
    public void showTrip(double speed, double metres) {
        boolean mile = AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile");
        String text = String.format(Locale.US, "%.0f %s\n%.2f %s", speed, mile ? "mph" : "km/h",
                metres / (mile ? 1609.34 : 1000.0), AVL_Service.SDUnitOfDistance);
        runOnUiThread(() -> screen.setText(text));
    }

    /**
     * Appends the line to the text file of that name in the app's files folder.
     */
    public static synchronized void WriteinLogFile(String name, String line) {
        // The second argument true appends to the file. synchronized keeps lines written by
        // different threads from interleaving within this method.
        try (FileWriter writer = new FileWriter(new File(filesDir, name + ".txt"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e("TaxiPlexer", "WriteinLogFile " + name, e);
        }
    }

    /**
     * The live screen, or null when there is none.
     */
    public static TaxiPlexer taxiPlexer;
    private static File filesDir;
    private TextView screen;
}
