package cn.dalbenor.lib.bluetooth.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import firmware_webservice.FirmwareWebService;

/**
 * The library's example (mvn test -Dtest=DfuExample): the firmware web service stand-in serves a
 * folder holding firmware 12 with its notes; a device on firmware 10 asks what is new through Dfu.
 * Dfu names the maker's server, so the JVM's proxy setting points that address at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuExample
{
    @Test
    public void askWhatIsNew() throws Exception
    {
        File folder = Files.createTempDirectory("firmware").toFile();
        Files.write(new File(folder, "12.zip").toPath(), new byte[]{0x50, 0x4B, 0x05, 0x06});
        Files.write(new File(folder, "12.txt").toPath(), "Longer battery life\n电池续航更长".getBytes(StandardCharsets.UTF_8));
        FirmwareWebService service = new FirmwareWebService(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirmwarePublishInfo[] answer = new FirmwarePublishInfo[1];
        Dfu.requestFirmwarePublishInfoFromServer(activity, 10, info -> answer[0] = info);
        for (int i = 0; i < 200 && answer[0] == null; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Publish IDs (current;latest): " + answer[0].publishIDs);
        System.out.println("Latest publish ID: " + answer[0].latestPublishID);
        System.out.println("What's new: " + answer[0].whatsNew_EN);
        System.out.println("What's new (Chinese): " + answer[0].whatsNew_CN);
        service.stop();
    }
}
