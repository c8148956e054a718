package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;
import java.util.Collections;

import org.jalvirix.storage.Storable;

/**
 * A named group of hardware entities, e.g. all disks.
 */
public class Category implements Storable {
    private String            name;
    private ArrayList<Entity> entities = new ArrayList<Entity>();

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Entity> getEntities() {
        return entities;
    }

    public void setEntities(ArrayList<Entity> entities) {
        this.entities = entities;
    }

    /**
     * Sorts the properties of each entity, then the entities, so the order does not depend on the
     * order the hardware was listed in.
     */
    public void sort() {
        for (Entity e : entities) {
            e.sort();
        }
        Collections.sort(entities);
    }
}
