/*
 * Describes one item as an ordered list of key/value properties, each tagged with MayChangeOn
 * options. toIDString builds an identity string from only those properties whose options are all
 * covered by the given change conditions. compareTo orders entities by that string with no
 * conditions passed, so only properties without options count there.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.CompareUtils;

public class Entity implements Storable, Comparable<Entity> {

    private ArrayList<Property> properties = new ArrayList<Property>();

    public Entity() {
    }

    public ArrayList<Property> getProperties() {
        return properties;
    }

    public void setProperties(ArrayList<Property> properties) {
        this.properties = properties;
    }

    /**
     * Appends without checking keys, so the same key may appear several times.
     */
    public void put(String key, String value, MayChangeOn... changeOptions) {
        this.properties.add(new Property(key, changeOptions, value));
    }

    /**
     * Orders by key, then by value, so the output of toString and toIDString no longer depends on
     * insertion order.
     */
    public void sort() {
        Collections.sort(this.properties, new Comparator<Property>() {

            @Override
            public int compare(Property o1, Property o2) {
                int ret = CompareUtils.compare(o1.getKey(), o2.getKey());
                if (ret != 0) {
                    return ret;
                }
                ret = CompareUtils.compare(o1.getValue(), o2.getValue());
                return ret;

            }
        });

    }

    @Override
    public int compareTo(Entity o) {
        // With no conditions passed, any property with a non-empty options array is left out of
        // the comparison.
        return toIDString().compareTo(o.toIDString());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        for (final Property p : this.properties) {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }

            sb.append(p.toString());

        }
        return sb.toString();
    }

    public String toIDString(MayChangeOn... changeOns) {
        final StringBuilder sb = new StringBuilder();

        PROPERTIES: for (final Property p : this.properties) {
            if (p.getOptions() != null) {
                // Removes each given condition from the property's options; if any remain, the
                // property is skipped. For example, a property with two options, checked with only
                // one of them, keeps one option and is skipped; an empty options array always
                // passes.
                final HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(p.getOptions()));
                for (final MayChangeOn mco : changeOns) {
                    req.remove(mco);
                }

                if (req.size() > 0) {

                    continue PROPERTIES;

                }
            }
            if (sb.length() > 0) {
                sb.append("\r\n");
            }

            sb.append(p.toIDString(changeOns));
        }
        return sb.toString();
    }

    public void put(WMIProperty property, String value) {
        this.put(property.name(), value, property.getChangeOptions());
    }

}
