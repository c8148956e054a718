// Replacement of the unavailable utility library: marker of the beans that JSonStorage maps to and from JSON.
package org.jalvirix.storage;

/**
 * Properties are the public getX/isX getters and setX setters; methods whose names start with "_" are helpers,
 * not properties. A no-arg constructor is needed (it may be private or protected).
 */
public interface Storable {
}
