package com.cylenor.rktv2.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry: runs the app in Robolectric as a device would. Host actions come one
 * per line from the file named as the first argument, or from standard input:
 * <pre>
 * call {json}          what the page's cordova.exec(ok, err, "ipcrenderer2", "coolMethod", [json]) does
 * key ALT+P | key 5    press and release a remote key through dispatchKeyEvent
 * send ACTION [name]   another app's broadcast with the extra "name"
 * wait MS              let the clock, the looper and the app's threads move
 * click restartBtn     tap a view by its id name
 * core download 110    the browser core's progress / download / install event with its code
 * home | launch        leave the app / start it again from the launcher
 * </pre>
 * Permission requests are answered Allow, or Deny with -Dhost.permissions=deny.
 */
public class Host {
    public static void main(String[] args) throws IOException {
        String input = args.length > 0 ? args[0] : "";
        if (input.isEmpty()) {
            // the Robolectric sandbox does not see this process's standard input: hand it on as a file
            Path copy = Files.createTempFile("host-input", ".txt");
            copy.toFile().deleteOnExit();
            Files.copy(System.in, copy, StandardCopyOption.REPLACE_EXISTING);
            input = copy.toString();
        }
        System.setProperty("host.input", input);
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.out.flush();
        Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
    }
}
