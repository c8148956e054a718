package org.jalvirix.updatesys.transport.exchange;

/**
 * The first token of every server answer (the first line, or the status field of a JSON answer).
 */
public enum ResponseStatus {
    ERROR,
    EMPTY,
    URL,
    FILE,
    OK,
    WAIT,
    LASTCHANCE,
    SELFUPDATE,
    IDS,
    LIC1
}
