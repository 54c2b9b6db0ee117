package ru.cft.platform.business.runtime.oracle;

/**
 * A package of the platform's runtime, as UploaderTest lays it out in a jar
 */
public class Dbms {

    public static void put(String text) {
    }
}
