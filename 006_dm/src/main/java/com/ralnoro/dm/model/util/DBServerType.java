package com.ralnoro.dm.model.util;

/**
 * The database products the DAOs know, with the SQL expression each one uses for the current date
 * and time.
 */
public enum DBServerType {

    ORACLE("SYSDATE"),
    SQLSERVER("GETDATE()"),
    POSTGRES("CURRENT_TIMESTAMP"),
    /**
     * Falls back to the standard SQL CURRENT_TIMESTAMP.
     */
    UNKNOWN("CURRENT_TIMESTAMP");

    private final String dateTimeFunction;

    private DBServerType(String dateTimeFunction) {
        this.dateTimeFunction = dateTimeFunction;
    }

    /**
     * @return the SQL expression for the current date and time, e.g. CURRENT_TIMESTAMP
     */
    public String getDateTimeFunction() {
        return dateTimeFunction;
    }

    /**
     * @param jdbcProductName the product name the JDBC driver reports, e.g. "PostgreSQL"
     * @return the matching type, or UNKNOWN
     */
    public static DBServerType fromProductName(String jdbcProductName) {
        // A null product name matches nothing and gives UNKNOWN.
        String name = (jdbcProductName == null) ? "" : jdbcProductName.toLowerCase();
        if (name.startsWith("oracle")) {
            return ORACLE;
        } else if (name.contains("sql server")) {
            return SQLSERVER;
        } else if (name.startsWith("postgres")) {
            return POSTGRES;
        }
        return UNKNOWN;
    }
}
