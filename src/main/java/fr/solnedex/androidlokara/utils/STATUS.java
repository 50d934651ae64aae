/*
 * Ordered connection states for Insoles; hasStartedConnection compares them with >=.
 */
package fr.solnedex.androidlokara.utils;

class STATUS {
    final static int DISCONNECTED = 0;
    final static int CONNECTION_STARTED = 1;
    final static int CALIBRATED = 2;
}
