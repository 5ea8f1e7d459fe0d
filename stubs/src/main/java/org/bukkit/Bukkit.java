// Stand-in for the Bukkit API's Bukkit: static calls handed to the running stand-in server.
package org.bukkit;

import java.io.File;
import java.util.*;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /**
     * Fixed answers, where Bukkit gives the running server's name, version and online-mode
     * setting.
     */
    public static String getName() {
        return "StandInServer";
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static boolean getOnlineMode() {
        return false;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return System.out::println;
    }

    public static File getUpdateFolderFile() {
        return server.getUpdateFolderFile();
    }
}
