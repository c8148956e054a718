/*
 * Launch stages accepted by JDUpdateClient.setLaunchState.
 */
package org.fenreto.update;

public enum LaunchState {
    START,
    LAUNCHING_JD,
    JD_RUNNING
}
