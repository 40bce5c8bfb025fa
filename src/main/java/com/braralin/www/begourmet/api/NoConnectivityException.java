/*
 * IOException subtype with a fixed message; ForceUpdateAsync checks for it and restarts the splash
 * screen.
 */
package com.braralin.www.begourmet.api;

import java.io.IOException;

public class NoConnectivityException extends IOException {
    @Override
    public String getMessage() {
        return "Network Connection exception";
    }
}
