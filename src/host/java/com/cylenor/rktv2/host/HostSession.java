/*
 * Runs one scripted session as a JUnit test under Robolectric. It reads the action file whose path
 * Host put in the host.input property, starts a stub signage server, and creates and starts a
 * Device. It then performs one action per line, printing the Device's collected output after each.
 * The loop ends at end of input or once the app has ended its own process. A final report shows
 * either the app's pending alarms or the current screen, and then the Device and the server are
 * shut down.
 */
package com.cylenor.rktv2.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignageServer;

/**
 * One run of the app in Robolectric, driven by the host actions of {@link Host}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    @Test
    public void run() throws IOException {
        // The path comes from Host, which copies standard input to a temporary file when no file
        // is named.
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("host.input")));
        File served = new File(System.getProperty("host.server.dir", "target/signage"));
        // Serves target/signage on port 8090 unless the host.server.dir and host.server.port
        // properties say otherwise.
        SignageServer server = new SignageServer(Integer.getInteger("host.server.port", 8090), served);
        System.out.println("signage server " + server.address() + " serving " + served.getAbsolutePath());
        Device device = new Device();
        // Only the exact value "deny" turns permission answers into denials.
        device.allowPermissions = !"deny".equals(System.getProperty("host.permissions"));
        device.start();
        print(device);
        String line;
        // The check on ended() comes first, so no line is read after the app has exited.
        while (device.ended() == null && (line = reader.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 2 keeps everything after the action word, including spaces inside JSON,
            // in rest.
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "call": device.call(rest); break;
                case "key": device.key(rest); break;
                case "send": {
                    String[] parts = rest.split("\\s+");
                    // The extra "name" is optional. A single word sends the action alone.
                    device.send(parts[0], parts.length > 1 ? parts[1] : null);
                    break;
                }
                case "wait": device.waitMs(Long.parseLong(rest)); break;
                case "click": device.click(rest); break;
                case "core": {
                    String[] parts = rest.split("\\s+");
                    device.core(parts[0], Integer.parseInt(parts[1]));
                    break;
                }
                case "home": device.home(); break;
                case "launch": device.launch(); break;
                default: System.out.println("unknown action: " + line);
            }
            // Output is printed after every action, including an unknown one.
            print(device);
        }
        // Once the process has ended there is no screen to show, so the alarms it left are listed
        // instead.
        if (device.ended() != null) {
            System.out.println("app ended its own process: " + device.ended());
            for (String alarm : device.alarms()) {
                System.out.println(alarm);
            }
        } else {
            System.out.println("screen:");
            for (String view : device.screen()) {
                System.out.println("  " + view);
            }
        }
        device.close();
        server.stop();
    }

    private static void print(Device device) {
        // Iterating a synchronizedList needs its own lock, which also keeps the print and the
        // clear together.
        synchronized (device.out) {
            for (String line : device.out) {
                System.out.println(line);
            }
            device.out.clear();
        }
    }
}
