/*
 * Holds a force-update flag, the latest version and a list of supported version codes, and decides
 * whether this build is allowed. isVersionSupported accepts the build when updates are not forced;
 * otherwise it searches the list for the library's own BuildConfig.VERSION_CODE.
 */
package com.lordevia.wrapper;

import com.sb.sonicboomlibrary.BuildConfig;

import java.io.Serializable;

public class SBVersion implements Serializable {
    String force_update;
    String latest_version;

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    String supported_versions;

    public SBVersion(String force_update, String latest_version, String supported_versions) {
        this.force_update = force_update;
        this.latest_version = latest_version;
        this.supported_versions = supported_versions;
    }

    public SBVersion(String force_update, String latest_version) {
        this.force_update = force_update;
        this.latest_version = latest_version;
    }
    public boolean isVersionSupported(){
        // Only the exact lowercase "no" skips the check. Values such as "No" or "false" fall
        // through to the list.
        if (force_update.equals("no")) return true;
        // Entries are separated by ';' and must match exactly, e.g. "21630;21631" accepts code
        // 21631 but " 21631" does not. The two-argument constructor leaves this list null, and
        // then no version is supported.
        if (supported_versions == null) return false;
        String[] versions = supported_versions.split(";");
        for (int i = 0; i < versions.length; i++) {
            // The build's numeric version code is compared as a decimal string against each entry.
            if(versions[i].equals(String.valueOf(BuildConfig.VERSION_CODE)))return true;
        }
        return false;
    }


    public String getForce_update() {
        return force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }

    /**
     * Leaves every field null, so isVersionSupported needs force_update set before it is called.
     */
    public SBVersion() {
    }
}
