package ru.od.print;

/**
 * Логгер действий
 */
public class RestStateLogger {

    private final String computerName;
    private final String ipAddress;
    private final String userName;
    private final String server;
    private final String port;

    private final Long sessionUID = System.nanoTime();

    public RestStateLogger(String computerName, String ipAddress, String userName, String server, String port) {

        this.computerName = computerName;
        this.ipAddress = ipAddress;
        this.userName = userName;
        this.server = server;
        this.port = port;
    }

    public void action(String action) {
    }

    public void error(String errormessage) {
    }
}
