// Stand-in for the platform's test framework class pass, which the uploader loads by name.
package ru.cft.platform.business.runtime.test.framework;

public class pass {
}
