package unnamed;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, an app's use of the library, run by Robolectric as its Android host:
 * mvn -q test -Dtest=Example -Durl=http://localhost:8080/x -Dbody=hello
 * It is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The host's part: the application context, and an ANDROID_ID as a device has
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        DeviceInfo.init(application);
        NetRequest request = (NetRequest) HttpDispatcher.createRequest(System.getProperty("url"),
                System.getProperty("body", "").getBytes());
        request.fixedSize = true;
        request.bufferSize = 64 * 1024;
        NetResponse response = (NetResponse) new HttpDispatcher().send(request);
        System.out.println("code: " + response.code);
        System.out.println("body: " + (response.data == null ? "" : new String(response.data)));
        for (RequestStat requestStat : request.stats) {
            System.out.println(requestStat);
        }
    }
}
