/*
 * Base class for console-scripted plugin tests. Each test gets a fresh Console rooted in a JUnit
 * temporary folder, with plugins loaded from the classpath, and the console is stopped afterwards.
 * run joins the output of each scripted line in order. has asserts that every fragment appears.
 * createAccount opens an account with /bankcreate and returns the card number from the reply.
 */
package ru.torrimex.bankSystem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

abstract class ConsoleTestBase {
    @TempDir
    File folder;
    Console console;

    @BeforeEach
    void start() {
        console = new Console(folder);
        console.loadFromClasspath();
    }

    @AfterEach
    void stop() {
        console.stop();
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.run(line));
        }
        return out.toString();
    }

    static void has(String out, String... fragments) {
        for (String fragment : fragments) {
            // The failure message includes the full output, so a missing fragment can be traced.
            assertTrue(out.contains(fragment), fragment + " missing in:\n" + out);
        }
    }

    String createAccount(String banker, String bank, String owner) {
        // Takes the first number that follows the card label in the reply.
        Matcher card = Pattern.compile("Карта: (\\d+)").matcher(run("as " + banker + " /bankcreate " + bank + " " + owner));
        if (!card.find()) {
            // Thrown when creation is refused, for example for lack of permission or an unknown
            // bank.
            throw new AssertionError("no card number");
        }
        return card.group(1);
    }
}
