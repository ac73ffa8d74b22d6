// Stand-in for the Bukkit API's CommandSender: the console, or a player. What it is sent is printed
// without colour codes and kept.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<String> getMessages() { return messages; }

    public void sendMessage(String message) {
        String plain = message.replaceAll("\u00a7.", "");
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }
}
