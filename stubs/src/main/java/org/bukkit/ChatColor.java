// Stand-in for the Bukkit API's ChatColor: the colours the plug-in uses, as section-sign codes.
package org.bukkit;

public enum ChatColor {
    DARK_AQUA('3'), DARK_PURPLE('5'), GOLD('6'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
