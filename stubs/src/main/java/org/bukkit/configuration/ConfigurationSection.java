// Stand-in for the game server's plug-in API: a section of a YAML configuration, addressed by
// dotted paths, whose keys keep their order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection(String name) {
        this.name = name;
    }

    /** The last key of this section's path; empty for the root. */
    public String getName() {
        return name;
    }

    /** The keys directly below this section (deep listing is not offered). */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Creates the sections on the way; a null value removes the key. Maps become sections. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else if (value instanceof Map<?, ?> map) {
                ConfigurationSection child = new ConfigurationSection(path);
                map.forEach((key, item) -> child.set(String.valueOf(key), item));
                values.put(path, child);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection(head);
            values.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /** Every non-null element as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(item -> item != null).forEach(item -> out.add(item.toString()));
        }
        return out;
    }

    /** Numbers and numeric text; other elements are skipped. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number number) {
                    out.add(number.intValue());
                } else if (item != null && item.toString().trim().matches("-?\\d+")) {
                    out.add(Integer.parseInt(item.toString().trim()));
                }
            }
        }
        return out;
    }

    /** Plain nested maps and values, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return out;
    }
}
