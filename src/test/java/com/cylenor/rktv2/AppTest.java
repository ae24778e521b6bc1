package com.cylenor.rktv2;

import static org.junit.Assert.fail;

import com.cylenor.rktv2.host.Device;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app on the Robolectric device of the start command and reads what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Device device = new Device();

    @After
    public void closeDevice() {
        device.close();
    }

    /** The last event evt that the page received, waiting up to 10 s for the app's threads. */
    protected JSONObject event(String evt) throws JSONException {
        for (int wait = 0; wait < 200 && !device.out.toString().contains("\"evt\":\"" + evt + "\""); wait++) {
            device.waitMs(50);
        }
        for (int i = device.out.size() - 1; i >= 0; i--) {
            String line = device.out.get(i);
            if (line.startsWith("event android.ipcRenderer ")) {
                JSONObject message = new JSONObject(line.substring(26));
                if (evt.equals(message.getString("evt"))) {
                    return message;
                }
            }
        }
        fail("page got no " + evt + " in " + device.out);
        return null;
    }

    /** The answer to send_for_result {_cbid, real:{evt, data}}. */
    protected JSONObject result(String evt, String data) throws JSONException {
        device.call("{\"evt\":\"send_for_result\",\"data\":{\"_cbid\":\"cb-" + evt + "\",\"real\":{\"evt\":\"" + evt + "\",\"data\":" + data + "}}}");
        JSONObject answer = event("send_for_result_cb").getJSONObject("data");
        if (!answer.getString("_cbid").equals("cb-" + evt)) {
            fail("no answer to " + evt + " in " + device.out);
        }
        return answer.getJSONObject("real");
    }

    protected boolean saw(String line) {
        return device.out.contains(line);
    }

    protected File files(String path) {
        return new File(device.app.getExternalFilesDir(null), path);
    }
}
