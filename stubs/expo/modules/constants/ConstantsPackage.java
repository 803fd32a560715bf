package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

/**
 * STAND-IN for the Expo package of this name, which can't be built here: BasePackageList only
 * creates it.
 */
public class ConstantsPackage implements Package {
}
