/*
 * The start command: opens MainActivity under Robolectric, the app's host here, runs an optional
 * steps file (-Dsteps=FILE, one action a line) and prints the screen at the end.
 *   type <hint> = <text> | tap <button> | pick <spinner's current item> = <item> | check <box>
 *   answer <dialog button> | wait <ms> | show        (# starts a comment)
 */
package com.syvania.apduexplorer;

import com.syvania.apduexplorer.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void run() throws Exception {
        AppHost host = AppHost.launch();
        String steps = System.getProperty("steps", "");
        List<String> lines = steps.isEmpty() ? Collections.emptyList() : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String verb = line.split(" ", 2)[0], rest = line.substring(verb.length()).trim();
            String[] pair = rest.split(" =( |$)", 2);
            switch (verb) {
                case "type": host.type(pair[0], pair.length > 1 ? pair[1] : ""); break;
                case "tap": host.tap(rest); break;
                case "pick": host.pick(pair[0], pair[1]); break;
                case "check": host.check(rest); break;
                case "answer": host.answer(rest); break;
                case "wait": host.idle(Long.parseLong(rest)); break;
                case "show": System.out.println(host.screen() + "（截图：" + host.screenshot() + "）"); break;
                default: throw new IllegalArgumentException("未知步骤：" + line);
            }
        }
        host.idle(200);
        System.out.println(host.screen());
    }
}
