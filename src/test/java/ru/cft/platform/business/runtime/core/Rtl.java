package ru.cft.platform.business.runtime.core;

/**
 * A package of the platform's runtime, as UploaderTest lays it out in a directory
 */
public class Rtl {

    public static final int MAX_SIZE = 10;

    public static String current;

    public static void open(String name) {
    }

    public static int count() {
        return 0;
    }

    public static void close() {
    }

    public static Object create_row(String name) {
        return null;
    }

    public static class RowList {
    }

    public static class ValueError extends RuntimeException {
    }
}
