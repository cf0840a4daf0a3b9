// Stand-in for a connected player: offline-mode UUID, messages printed on the server's console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * An op holds every permission, other players none.
     */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike a real server, permissions whose default is true are not granted to players who
        // are not ops.
        return isOp();
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }
}
