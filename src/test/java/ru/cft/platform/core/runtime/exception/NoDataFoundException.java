package ru.cft.platform.core.runtime.exception;

/**
 * The class of the STANDARD exception NO_DATA_FOUND, as UploaderTest lays it out in a jar
 */
public class NoDataFoundException extends RuntimeException {
}
