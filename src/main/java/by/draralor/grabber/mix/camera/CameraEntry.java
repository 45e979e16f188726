/*
 * Holds a camera's display name, a UUID and an optional enabled flag, and orders entries by name
 * ignoring case. The one-argument constructor draws a random UUID, while the two-argument one
 * keeps the UUID it is given.
 */
package by.draralor.grabber.mix.camera;

import java.util.Comparator;
import java.util.UUID;

public class CameraEntry implements Comparator {

    private String name;
    private UUID uuid;
    /**
     * Stays null until setEnabled is called, because neither constructor sets it.
     */
    private Boolean enabled;

    public CameraEntry(String name){
        this.name = name;
        uuid = UUID.randomUUID();
    }

    public CameraEntry(String name, UUID uuid){
        this.name = name;
        this.uuid = uuid;
    }

    /**
     * If either entry or either name is null, both sides become empty strings and the result is 0,
     * so such pairs compare equal.
     */
    public int compareByName(CameraEntry a, CameraEntry b){
        String nameA = "";
        String nameB  = "";
        if( a != null && b != null && a.getName() != null && b.getName() != null ){
            nameA = a.getName();
            nameB = b.getName();
        }
        return nameA.compareToIgnoreCase(nameB);
    }

    public String getName() {
        return name;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Casts both arguments, so anything other than a CameraEntry throws ClassCastException.
     */
    @Override
    public int compare(Object entry1, Object entry2) {
        return compareByName((CameraEntry)entry1, (CameraEntry)entry2);
    }
}
