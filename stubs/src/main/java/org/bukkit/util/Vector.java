// Stand-in for the game server's plug-in API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Equality is Object identity in this stub, unlike Bukkit, which compares components.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }
}
