// Stand-in for the platform's STANDARD package class, which the uploader loads by name.
package ru.cft.platform.core.runtime;

public class standard {
}
