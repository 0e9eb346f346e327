// Plays the host plugin's part for MoepMetrics on the console.
// Run: java -cp "target/moepmetrics-1.2.3.jar:target/dependency/*" example/ConsoleExample.java
//          <name> <version> <plugin jar> [key value ...]

import de.soldevik.metrics.MoepMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

public class ConsoleExample {

    public static void main(String[] args) throws InterruptedException {
        List<Thread> tasks = new ArrayList<>();
        MoepMetrics.Plugin plugin = new MoepMetrics.Plugin() {
            public String getName() { return args[0]; }
            public String getVersion() { return args[1]; }
            public String getServerVersion() { return "Console " + System.getProperty("java.version"); }
            public int runAsyncTask(Runnable runnable) { return start(runnable); }
            public int runTaskLater(Runnable runnable, int delay) {
                return start(() -> {
                    try {
                        Thread.sleep(delay * 50L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    runnable.run();
                });
            }
            private int start(Runnable runnable) {
                Thread thread = new Thread(runnable);
                tasks.add(thread);
                thread.start();
                return tasks.size();
            }
            public void log(Level level, String message) { System.out.println("[" + level + "] " + message); }
            public boolean sendMessage(UUID playerId, String message) {
                System.out.println("[to " + playerId + "] " + message);
                return true;
            }
            public boolean hasPermission(UUID playerId, String permission) { return true; }
            public File getFile() { return new File(args[2]); }
        };

        MoepMetrics metrics = new MoepMetrics(plugin);
        metrics.postUpdate(Arrays.copyOfRange(args, 3, args.length));
        waitFor(tasks);
        metrics.onPlayerJoin(UUID.randomUUID());
        waitFor(tasks);
    }

    private static void waitFor(List<Thread> tasks) throws InterruptedException {
        for (Thread thread : tasks) {
            thread.join();
        }
    }
}
