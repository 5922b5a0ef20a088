package com.galsavel.soyo.backend;

/** Endpoints of the backend replacement: (filled by its issue). */
class ReadingApi {

	static void register(Backend backend) {
	}
}
