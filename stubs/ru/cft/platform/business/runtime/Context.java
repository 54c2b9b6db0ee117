// Stand-in for the platform's runtime context class, which the uploader loads by name.
package ru.cft.platform.business.runtime;

public class Context {
}
