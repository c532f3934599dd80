package com.gardatia.sandbox.manager;

public final class R {
	private R() {
	}
}
