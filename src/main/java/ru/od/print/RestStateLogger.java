/*
 * Writes user actions to the application log, tagging each with a session number and the user,
 * computer and address given at construction.
 */
package ru.od.print;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Логгер действий
 */
public class RestStateLogger {

    private static Logger log = LoggerFactory.getLogger( RestStateLogger.class );

    private final String computerName;
    private final String ipAddress;
    private final String userName;
    private final String server;
    private final String port;

    /**
     * Taken once per instance from System.nanoTime, it groups the lines of one run. It is not a
     * wall-clock time and is not guaranteed to be unique across machines.
     */
    private final Long sessionUID = System.nanoTime();

    public RestStateLogger(String computerName, String ipAddress, String userName, String server, String port) {

        this.computerName = computerName;
        this.ipAddress = ipAddress;
        this.userName = userName;
        this.server = server;
        this.port = port;
    }

    public void action(String action) {
        log.info("Session {}, user {} on {} {}: {}", sessionUID, userName, computerName, ipAddress, action);
    }

    public void error(String errormessage) {
    }
}
