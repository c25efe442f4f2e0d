/*
 * Immutable value for one fence: its id, centre coordinates and radius, fixed at construction and
 * only read afterwards.
 */
package app.location;

import java.io.Serializable;

/**
 * A created fence as LocalStore keeps it.
 */
public class GeofenceRecord implements Serializable {
    /**
     * A fixed serialVersionUID keeps files written earlier readable while the class changes only
     * in serialization-compatible ways.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public GeofenceRecord(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
