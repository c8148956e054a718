package org.jalvirix.updatesys.client.lastchance;

/**
 * The class a last-chance jar's manifest names (Main-Class). It is created with its no-argument
 * constructor and run once with the parameters of the caller (in-process: the LastChanceManager
 * first; none when it runs in a process of its own).
 */
public interface LastChanceInterface {
    public void runInternal(Object... parameters) throws LastChanceFailedException;
}
