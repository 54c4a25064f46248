/*
 * Sort key made only through asc or desc. Each stores the given property name in a package-visible
 * field.
 */
package com.ralnoro.dm.database;

public class Order {

    String propertyName;

    public static Order asc(String propertyName) {
        return new Order(propertyName);
    }

    public static Order desc(String propertyName) {
        return new Order(propertyName);
    }

    private Order(String propertyName) {
        this.propertyName = propertyName;
    }
}
