/*
 * Stand-in for the Titanium host's KrollExternalModule, which no registry here serves: the host
 * loads a module's native library, then calls bootstrap().
 */
package org.appcelerator.kroll;

public interface KrollExternalModule {
    void bootstrap();
}
