// Stand-in for a Bukkit server: loads plug-in jars, ticks 20 times a second and takes console commands.
package standin;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;

public class StandInServer implements Server, BukkitScheduler, PluginManager {
    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private long currentTick;
    private int lastTaskId;
    private boolean stopped;

    public StandInServer(File folder, String... worlds) {
        this.folder = folder;
        for (String world : worlds) {
            String[] parts = world.split(":");
            this.worlds.add(new StandInWorld(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        File updates = server.getUpdateFolderFile();
        updates.mkdirs();
        // Moves every file from the update folder into plugins, whereas Bukkit applies an update
        // only over a plugin jar of the same name.
        for (File update : updates.listFiles()) {
            Files.move(update.toPath(), new File(updates.getParent(), update.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (File jar : updates.getParentFile().listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server.console::add)).start();
        while (!server.stopped) {
            long start = System.currentTimeMillis();
            server.tick();
            Thread.sleep(Math.max(0, start + 50 - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        plugins.add(plugin);
        // Enables at once; Bukkit first loads every plugin and enables them later during startup.
        plugin.setEnabled(true);
    }

    public void tick() {
        for (String line; (line = console.poll()) != null; ) {
            command(line);
        }
        long tick = ++currentTick;
        for (Task task : tasks) {
            if (tick >= task.first && (tick - task.first) % Math.max(1, task.period) == 0) {
                if (task.period == 0) {
                    tasks.remove(task);
                }
                if (task.async) {
                    async.execute(task);
                } else {
                    task.run();
                }
            }
        }
    }

    public void command(String line) {
        String[] words = line.trim().split(" +");
        // Only join, quit and stop act; other commands are silently ignored, where Bukkit answers
        // them.
        switch (words[0]) {
            case "join" -> players.put(words[1], new StandInPlayer(words[1], List.of(words)));
            case "quit" -> players.remove(words[1]);
            case "stop" -> {
                plugins.forEach(this::disablePlugin);
                stopped = true;
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(++lastTaskId, plugin, runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false).id;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public File getUpdateFolderFile() {
        return new File(folder, "plugins/update");
    }

    private record Task(int id, Plugin plugin, Runnable runnable, long first, long period, boolean async) implements BukkitTask, Runnable {
        public void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                System.out.println("Task #" + id + " for " + plugin.getDescription().getName() + " generated an exception");
                e.printStackTrace(System.out);
            }
        }
    }

    private record StandInPlayer(String name, List<String> words) implements Player {
        /**
         * Held only when listed in the join line; unlike Bukkit, op grants no permission.
         */
        public boolean hasPermission(String permission) {
            return words.contains(permission);
        }

        public boolean isOp() {
            return words.contains("op");
        }

        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }
    }

    private record StandInWorld(List<Chunk> chunks, List<Entity> getEntities) implements World {
        StandInWorld(int chunkCount, int entityCount) {
            // Entities are null entries; Bukkit's entity lists never hold null.
            this(new ArrayList<>(), Collections.nCopies(entityCount, null));
            for (int i = 0; i < chunkCount; i++) {
                chunks.add(new Chunk() {
                    // Ignores save and only drops the chunk from the list; Bukkit writes it to
                    // disk when save is true.
                    public boolean unload(boolean save) {
                        return chunks.remove(this);
                    }
                });
            }
        }

        public Chunk[] getLoadedChunks() {
            return chunks.toArray(new Chunk[0]);
        }
    }
}
