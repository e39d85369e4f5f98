// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public abstract class BukkitRunnable implements Runnable {
    /** Delay and period are in ticks; the stand-in server runs the task when its clock reaches them. */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return ((StandInServer) ((JavaPlugin) plugin).getServer()).schedule(this, delay, period);
    }

    /** Runs the task once, on the next tick. */
    public BukkitTask runTask(Plugin plugin) {
        return ((StandInServer) ((JavaPlugin) plugin).getServer()).schedule(this, 1, 0);
    }
}
