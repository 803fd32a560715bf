package org.unimodules.core.interfaces;

/**
 * STAND-IN for the Expo unimodules package type, which can't be built here: BasePackageList only
 * lists packages by this type and calls nothing on them.
 */
public interface Package {
}
