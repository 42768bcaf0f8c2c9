package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The runner: starts the app under Robolectric, its host here, against the ELM327 stand-in, and
 * does the host's part: runs the AVL_Service that TaxiPlexer started and the main looper's work.
 * mvn -q test -Dtest=StartApp -Dscript=stubs/drive.txt [-Dunit=Mile]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String ADDRESS = "00:1D:A5:00:00:01";

    @Test
    public void run() throws Exception {
        Elm327 adapter = new Elm327(ADDRESS, Files.readAllLines(Paths.get(System.getProperty("script"))), true);
        start(System.getProperty("unit", "Km"));
        drive();
        System.out.println("Toasts:\n" + String.join("\n", toasts()) + "\n\nScreen:\n" + screen()
                + "\n\nRequests:\n" + String.join("\n", adapter.requests));
        for (File log : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            System.out.println("\n" + log.getName() + ":\n" + Files.readString(log.toPath()));
        }
    }

    /**
     * Launches TaxiPlexer with the adapter's address and the unit, and starts the service it asked for.
     */
    public static ServiceController<AVL_Service> start(String unit) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(TaxiPlexer.class, new Intent(app, TaxiPlexer.class)
                .putExtra("OBDAddress", ADDRESS).putExtra("SDUnitOfDistance", unit)).setup();
        // Unlike Android, Robolectric only records the Intent that startService gets, so the
        // service is built here from that Intent and run through onCreate and onStartCommand.
        return Robolectric.buildService(AVL_Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper's posted work until the app's OBD thread has ended, a minute at most.
     */
    public static void drive() throws InterruptedException {
        for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OBD_")); i++) {
            // Robolectric's main looper runs posted work such as toasts and screen text only when
            // idled, here every 100 ms, not continuously as on Android.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    public static String screen() {
        return ((TextView) ((ViewGroup) TaxiPlexer.taxiPlexer.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    public static String log(String name) throws Exception {
        return Files.readString(new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".txt").toPath());
    }
}
