package com.ralnoro.commons.rest.boot.initialization.test;

/**
 * Builds the JDBC URL of a PostgreSQL database: jdbc:postgresql://host[:port]/database, requiring
 * SSL when it is enabled and turning it off otherwise.
 */
public class JDBCUriBuilder {
    private String database, host;

    private int port = -1;

    private boolean sslEnabled;

    public JDBCUriBuilder database(String database) {
        this.database = database;
        return this;
    }

    public JDBCUriBuilder host(String host) {
        this.host = host;
        return this;
    }

    /**
     * @param port the server's port; -1 for the driver's default.
     */
    public JDBCUriBuilder port(int port) {
        this.port = port;
        return this;
    }

    public JDBCUriBuilder sslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
        return this;
    }

    /**
     * @return the JDBC URL.
     */
    public String build() {
        return "jdbc:postgresql://" + host + (port < 0 ? "" : ":" + port) + "/" + database
                + "?sslmode=" + (sslEnabled ? "require" : "disable");
    }
}
