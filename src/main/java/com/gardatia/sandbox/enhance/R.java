package com.gardatia.sandbox.enhance;

public final class R {
    private R() {
    }
}
