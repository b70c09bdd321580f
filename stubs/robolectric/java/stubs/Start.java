/*
 * The start: runs RRClient under Robolectric on the stand-ins, as a headset would. Properties:
 * -DSetIP=host[:port] (the launch intent's SetIP extra; 127.0.0.1 when neither it nor -Dconfig is
 * given), -Dconfig=FILE (copied to DirectPreview/config.json on external storage), -Dset=Type=value,...
 * (settings changed in the headset menu), -Dseconds=N (how long it runs, 5 by default),
 * -DstorageDenied=true (the user refuses the storage permission), -Dsvr=true (an SVR device),
 * -Drecord=true (the runtime records its view into Movies), -DremoteCompositor=true (the runtime
 * composites for the app, which draws its eyes into a layer). It creates the real classes and sets
 * them going; it asserts nothing. The app's log goes to stdout.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ralrinix.rrclient.RRClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        String config = System.getProperty("config");
        if (config != null) {
            File target = new File(Environment.getExternalStorageDirectory(), "DirectPreview/config.json");
            target.getParentFile().mkdirs();
            Files.copy(new File(config).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!Boolean.getBoolean("storageDenied")) {
            shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String setIp = System.getProperty("SetIP", config == null ? "127.0.0.1" : null);
        Intent intent = new Intent(application, RRClient.class);
        if (setIp != null) {
            intent.putExtra("SetIP", setIp);
        }
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent).launch();
        headset.run(Long.getLong("seconds", 5) * 1000);
        headset.close();
        if (config != null) {
            System.out.println("config.json now: " + new String(Files.readAllBytes(
                    new File(Environment.getExternalStorageDirectory(), "DirectPreview/config.json").toPath())));
        }
    }
}
