/*
 * Starts the EnderTp plug-in on the stub server for every test, in a fresh temporary folder, and
 * has Steve and Alex join. Each test then acts as a player would: it types commands, throws
 * pearls, looks up and lets ticks pass. It then checks two things: the chat lines each sender has
 * kept, and the JSON file the plug-in saves under plugins/EnderTp. A far throw becomes a request
 * after 20 ticks, and another player accepts it by looking up, which brings the thrower to them.
 * Calling stop and then start keeps the folder, so a restart reads what was saved before.
 */
package com.lannevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the server loads it from plugin.yml, as players would. */
class EnderTpTest {
    /**
     * A new folder for each test, so every test begins with no playerdata.json; start() reuses it
     * after stop(), which lets a restart read the saved file.
     */
    @TempDir
    Path folder;
    Server server;
    Player steve;
    Player alex;

    @BeforeEach
    void start() throws Exception {
        // Also runs mid-test as a restart: the new Server replaces the static one and reads the
        // same folder.
        server = new Server(folder.toFile());
        // Loading before the joins lets the plug-in's join handler see both players. Steve stands
        // at the origin facing +Z, and Alex stands 10 blocks along +Z facing -X, so a 10-block
        // throw by Steve lands on Alex.
        server.load(new File("target/classes"));
        steve = server.join("Steve", at(0, 0, 0));
        alex = server.join("Alex", at(0, 10, 90));
    }

    Location at(double x, double z, float yaw) {
        // Every place is at height 64 with pitch 0; yaw 0 faces +Z and yaw 90 faces -X.
        return new Location(server.getWorld(), x, 64, z, yaw, 0);
    }

    Path dataFile() {
        return folder.resolve("plugins/EnderTp/playerdata.json");
    }

    Map<?, ?> saved(String name) throws Exception {
        // Gson reads the whole file into maps and lists keyed by player name; the exact-name get
        // yields null for a player with no entry.
        return (Map<?, ?>) new Gson().fromJson(Files.readString(dataFile()), Map.class).get(name);
    }

    String last(Player player) {
        // Throws IndexOutOfBoundsException when the player has been sent nothing yet.
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    int accepts(Player player) {
        return Collections.frequency(player.getMessages(), "Request accepted!");
    }

    void run(Player player, String... lines) {
        for (String line : lines) {
            server.dispatch(player, line);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    void request(Player thrower) {
        // Twenty ticks is when a far pearl is removed and allowed players are told, so afterwards
        // the request is open.
        server.throwPearl(thrower, 10);
        ticks(20);
    }

    void lookUp(Player player) {
        Location location = player.getLocation();
        location.setPitch(-85);
        // Pitch -85 is nearly straight up; going through move fires the PlayerMoveEvent the
        // plug-in reacts to, which a plain setLocation would not.
        server.move(player, location);
    }

    @Test
    void joinSavesDefaultsThatANewEnableReadsBack() throws Exception {
        assertEquals(Map.of("whitelist", List.of(), "enabled", false, "enabledWhitelist", true), saved("Steve"));
        run(steve, "/endertp-enable");
        server.stop();
        // The restart joins Steve again; enabled still being true shows the rejoin kept the loaded
        // entry rather than writing defaults over it.
        start();
        assertEquals(true, saved("Steve").get("enabled"));
    }

    @Test
    void anEmptyDataFileLoadsAsNoPlayers() throws Exception {
        server.stop();
        // Written while stopped, so the next load meets an empty file; loading must not fail and
        // Alex's join still saves his defaults.
        Files.writeString(dataFile(), "");
        start();
        assertEquals(false, saved("Alex").get("enabled"));
    }

    @Test
    void allowAddsAnOnlinePlayerAndSaves() throws Exception {
        run(steve, "/endertp-allow Alex");
        assertEquals("Player Alex added to the allowed list.", last(steve));
        assertEquals(List.of("Alex"), saved("Steve").get("whitelist"));
    }

    @Test
    void allowRefusesSelfOfflineAndWrongArgumentCount() throws Exception {
        // The self check ignores case, so sTEVE counts as Steve.
        run(steve, "/endertp-allow sTEVE");
        assertEquals("You can't add yourself to the allowed list.", last(steve));
        run(steve, "/endertp-allow Herobrine");
        assertEquals("Player Herobrine is not online.", last(steve));
        // With two names the handler returns false, and the dispatcher sends the usage from
        // plugin.yml.
        run(steve, "/endertp-allow Alex Steve");
        assertEquals("/endertp-allow <player>", last(steve));
        assertEquals(List.of(), saved("Steve").get("whitelist"));
    }

    @Test
    void removeTakesANameOutOrSaysItWasNotThere() throws Exception {
        run(steve, "/endertp-allow Alex", "/endertp-remove Alex");
        assertEquals("Player Alex removed from the allowed list.", last(steve));
        assertEquals(List.of(), saved("Steve").get("whitelist"));
        run(steve, "/endertp-remove Alex");
        assertEquals("Player Alex was not in the allowed list.", last(steve));
        run(steve, "/endertp-remove");
        assertEquals("/endertp-remove <player>", last(steve));
    }

    @Test
    void enableAndDisableSwitchTeleports() throws Exception {
        run(steve, "/endertp-enable");
        assertEquals(true, saved("Steve").get("enabled"));
        run(steve, "/endertp-disable");
        assertEquals(false, saved("Steve").get("enabled"));
    }

    @Test
    void enableListAndDisableListSwitchTheListRule() throws Exception {
        run(steve, "/endertp-disable-list");
        assertEquals(false, saved("Steve").get("enabledWhitelist"));
        run(steve, "/endertp-enable-list");
        assertEquals(true, saved("Steve").get("enabledWhitelist"));
    }

    @Test
    void listShowsTheAllowedPlayers() {
        run(steve, "/endertp-list");
        assertEquals("There are no players in the allowed list.", last(steve));
        run(steve, "/endertp-allow Alex", "/endertp-list");
        // Index 0 is the empty-list line and index 1 the add confirmation, so the listing starts
        // at 2.
        assertEquals(List.of("Allowed players:", "- Alex"), steve.getMessages().subList(2, 4));
    }

    @Test
    void theConsoleGetsTheUsage() {
        CommandSender console = new CommandSender("CONSOLE");
        // A non-player sender gets only the usage, so the handler returns false for it.
        server.dispatch(console, "/endertp-allow Alex");
        assertEquals(List.of("/endertp-allow <player>"), console.getMessages());
    }

    @Test
    void tabOffersPlayersTheSenderCanStillAddAndTheSendersAllowedNames() {
        server.join("Anna", at(5, 0, 0));
        // Alex's own list holding Steve must not change what Steve is offered.
        run(alex, "/endertp-allow Steve");
        // An empty last word offers every other online player, never the sender.
        assertEquals(List.of("Alex", "Anna"), server.tabComplete(steve, "/endertp-allow "));
        run(steve, "/endertp-allow Alex");
        // Prefix matching ignores case, and Alex, already allowed, is left out.
        assertEquals(List.of("Anna"), server.tabComplete(steve, "/endertp-allow a"));
        assertEquals(List.of("Alex"), server.tabComplete(steve, "/endertp-remove A"));
        assertEquals(List.of("Steve"), server.tabComplete(steve, "/endertp-list s"));
    }

    @Test
    void aFarPearlIsRemovedAfterTwentyTicksAndAllowedPlayersAreTold() {
        run(steve, "/endertp-enable", "/endertp-allow Alex");
        // Steve at the origin facing +Z throws 10 blocks, so the pearl lands at (0, 64, 10), where
        // Alex stands.
        EnderPearl pearl = server.throwPearl(steve, 10);
        assertEquals("You have thrown a enderpearl.", last(steve));
        // After 19 ticks the pearl is still there; the 20th tick removes it and sends the notice.
        ticks(19);
        assertTrue(pearl.isValid());
        ticks(1);
        assertFalse(pearl.isValid());
        assertEquals("¡Steve has thrown a enderpearl!", last(alex));
    }

    @Test
    void aDisabledThrowerOrANearPearlOpensNoRequest() {
        run(steve, "/endertp-allow Alex");
        run(alex, "/endertp-enable");
        // Steve is still disabled here, so this throw opens nothing.
        EnderPearl fromDisabled = server.throwPearl(steve, 10);
        run(steve, "/endertp-enable");
        // Steve is enabled now, but 5 blocks is too near, unlike the 10 used elsewhere.
        EnderPearl near = server.throwPearl(steve, 5);
        ticks(20);
        assertTrue(fromDisabled.isValid() && near.isValid());
        lookUp(alex);
        // Alex's only line is his own enable confirmation, so no notice came and looking up
        // accepted nothing.
        assertEquals(List.of("EnderTP enable."), alex.getMessages());
    }

    @Test
    void aPlayerOnlineBeforeTheEnableHasNoEntryAndIsIgnored() throws Exception {
        // A new server with no plug-in yet: Bob joins before load, so no join handler sees him and
        // he gets no data entry.
        server = new Server(folder.toFile());
        Player bob = server.join("Bob", at(0, 0, 0));
        server.load(new File("target/classes"));
        EnderPearl pearl = server.throwPearl(bob, 10);
        lookUp(bob);
        ticks(20);
        assertTrue(pearl.isValid());
        assertEquals(List.of(), bob.getMessages());
    }

    @Test
    void theNoticeGoesToOnlineAllowedPlayersOrWithTheListOffToAllOthers() {
        Player anna = server.join("Anna", at(5, 0, 0));
        Player bob = server.join("Bob", at(-5, 0, 0));
        run(steve, "/endertp-enable", "/endertp-allow Alex", "/endertp-allow Anna");
        // Anna leaves while still on Steve's list; an allowed player who is offline gets no
        // notice.
        server.quit(anna);
        request(steve);
        assertEquals(List.of("¡Steve has thrown a enderpearl!"), alex.getMessages());
        assertEquals(List.of(), anna.getMessages());
        // Bob is online but not on the list, so he hears nothing while the list rule is on.
        assertEquals(List.of(), bob.getMessages());
        // With the list rule off, every other online player is told.
        run(steve, "/endertp-disable-list");
        request(steve);
        assertEquals(List.of("¡Steve has thrown a enderpearl!"), bob.getMessages());
    }

    @Test
    void lookingUpAcceptsARequestOfAPlayerAllowedUnderAnotherSpelling() {
        run(alex, "/endertp-enable");
        // The name al resolves to the online Alex by prefix, and Alex is what gets stored, as the
        // confirmation and the later already-allowed message show.
        run(steve, "/endertp-enable", "/endertp-allow al");
        assertEquals("Player Alex added to the allowed list.", last(steve));
        request(steve);
        lookUp(alex);
        assertEquals("Request accepted!", last(alex));
        assertEquals("You have teleported to Alex!", last(steve));
        // After the accept, Alex's pitch is expected back at 0.
        assertEquals(0, alex.getLocation().getPitch());
        Location landed = steve.getLocation();
        // Alex is at (0, 64, 10) with yaw 90, facing -X. Steve lands 4 blocks along that facing at
        // (-4, 64, 10), with yaw 270 facing +X back at Alex.
        assertEquals(-4, landed.getX(), 1e-9);
        assertEquals(64, landed.getY());
        assertEquals(10, landed.getZ(), 1e-9);
        assertEquals(270, landed.getYaw());
        assertEquals(0, landed.getPitch(), 0);
        // add changes landed itself, which is not used again; the centre is one block above the
        // landing.
        Location ringCentre = landed.add(0, 1, 0);
        // Read before any further tick, since each tick clears this list; the ticks in request
        // already cleared older spawns, so only the accept's particles remain.
        List<World.Spawned> ring = server.getWorld().getSpawned();
        assertEquals(720, ring.size());
        for (World.Spawned point : ring) {
            assertEquals(Particle.CHERRY_LEAVES, point.particle());
            assertEquals(65, point.location().getY());
            // All 720 points lie in the plane y = 65, each 1.5 blocks from the centre within 0.21.
            assertEquals(1.5, point.location().distance(ringCentre), 0.21);
        }
        // ALEX matches the stored Alex ignoring case.
        run(steve, "/endertp-allow ALEX");
        assertEquals("Player Alex is already in the allowed list.", last(steve));
    }

    @Test
    void acceptIsRefusedOffTheListWithAnOwnRequestWhenDisabledAndInTheCooldown() {
        Player bob = server.join("Bob", at(-5, 0, 0));
        run(steve, "/endertp-enable", "/endertp-allow Alex");
        run(bob, "/endertp-enable");
        request(steve);
        // Bob is not on Steve's list, and Alex is still disabled, so neither accept counts.
        lookUp(bob);
        lookUp(alex);
        run(alex, "/endertp-enable");
        request(alex);
        // Alex now has his own open request, which bars him from accepting Steve's.
        lookUp(alex);
        assertEquals(0, accepts(bob) + accepts(alex));
        run(steve, "/endertp-disable-list");
        // With the list rule off, Bob may accept Steve's request, which is still open.
        lookUp(bob);
        assertEquals(1, accepts(bob));
        request(steve);
        // A second accept right after the first is refused while the cooldown holds.
        lookUp(bob);
        assertEquals(1, accepts(bob));
    }

    @Test
    void requestsExpireAndCooldownsEndAfterTenSeconds() throws Exception {
        run(alex, "/endertp-enable");
        run(steve, "/endertp-enable", "/endertp-disable-list");
        request(steve);
        lookUp(alex);
        request(steve);
        // Only 60 ticks run before the expiry check, which is 3 seconds at 20 a second, so the
        // expiry and the end of the cooldown must come from real time.
        Thread.sleep(10_100);
        ticks(20);
        assertEquals("No one accepted your request in time!", last(steve));
        request(steve);
        lookUp(alex);
        assertEquals(2, accepts(alex));
    }
}
