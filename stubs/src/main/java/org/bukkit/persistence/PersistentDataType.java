// Stand-in for the game server's plug-in API: the type of a value kept in persistent data.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    Class<T> type() {
        return type;
    }
}
