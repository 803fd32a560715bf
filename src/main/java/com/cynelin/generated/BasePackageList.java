/*
 * Builds the fixed set of four Expo unimodule packages for registration. Each call creates new
 * package instances, and Arrays.asList gives a fixed-size list that rejects add and remove.
 */
package com.cynelin.generated;

import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.localauthentication.LocalAuthenticationPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
    public List<Package> getPackageList() {
        return Arrays.<Package>asList(
            new ConstantsPackage(),
            new FileSystemPackage(),
            new ImageLoaderPackage(),
            new LocalAuthenticationPackage()
        );
    }
}
