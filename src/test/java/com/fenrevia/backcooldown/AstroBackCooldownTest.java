/*
 * Runs the plugin in a simulated server and checks its /back cooldown by what players are told on
 * standard output. Each test starts a fresh Server on a temporary folder, and run() feeds lines
 * one at a time with one tick after each, so tasks scheduled for the next tick have run before the
 * next line is read.
 */
package com.fenrevia.backcooldown;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class AstroBackCooldownTest {

    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Every reply is printed by CommandSender.sendMessage, so capturing System.out is how the
        // tests read what each sender was told.
        System.setOut(new PrintStream(out, true));
        server = new Server(folder);
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.line(line);
            server.tick();
        }
        return out.toString();
    }

    private String backTwice(String name, String permissions) {
        // The tp gives /back somewhere to return to, so the first /back teleports and the second
        // is the one the cooldown decides.
        return run("join " + name + " " + permissions, "tp " + name, name + " /back", name + " /back");
    }

    private File file(String name) {
        return new File(folder, "plugins/AstroBackCooldown/" + name);
    }

    @Test
    void backIsChargedOnlyByItsTeleportThenRefusedWithTheTimeLeft() {
        assertEquals("[bob] You have no previous location.\n", run("join bob", "bob /back"));
        assertFalse(file("cooldowns.yml").exists());
        assertEquals("[alice] Teleported.\n".repeat(2) + "[alice] §cYou can use /back again in 45 minutes and 0 seconds.\n",
                backTwice("alice", ""));
    }

    @Test
    void bypassPermissionIsNeverRefused() {
        assertEquals("[carol] Teleported.\n".repeat(3), backTwice("carol", "astrobackcooldown.bypass"));
    }

    @Test
    void reloadNeedsAdminAndAppliesTheEditedConfig() throws Exception {
        Files.writeString(file("config.yml").toPath(), "message-format: wait {minutes}m\n");
        // alice lacks the admin permission and is refused, while console lines use a null
        // permission set and so pass every check, first getting usage for the unknown argument and
        // then the reload.
        assertTrue(run("join alice", "alice /backcooldown reload", "backcooldown x", "backcooldown reload")
                .matches("\\[alice] §cYou do not.*\n.*Usage.*\n.*reloaded.\n"));
        // After the reload the edited message-format is used, with {minutes} filled in as 45.
        assertTrue(backTwice("alice", "").endsWith("wait 45m\n"));
    }

    @Test
    void cooldownsSurviveARestart() throws Exception {
        backTwice("alice", "");
        // A new Server on the same folder keeps only what the plugin wrote to disk, so the refusal
        // proves the cooldown was saved.
        start();
        assertTrue(run("join alice", "alice /back").contains("You can use /back again"));
    }

    @Test
    void cooldownFollowsTheLuckPermsPrimaryGroup() throws Exception {
        Files.writeString(file("config.yml").toPath(), "cooldowns:\n  default: 2700\n  vip: 600\n  staff: 0\n");
        start();
        // vip's 600 seconds print as 10 minutes and 0 seconds, and staff's 0 lets all three
        // teleports through.
        assertTrue(backTwice("bob", "group.vip").endsWith("in 10 minutes and 0 seconds.\n"));
        assertEquals("[dan] Teleported.\n".repeat(3), backTwice("dan", "group.staff"));
    }
}
