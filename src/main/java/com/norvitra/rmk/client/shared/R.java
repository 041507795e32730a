package com.norvitra.rmk.client.shared;

/** Resource IDs of the shared module. */
public final class R {

    private R() {
    }
}
