package com.galsavel.soyo.backend;

/** Endpoints of the backend replacement: (filled by its issue). */
class CounselApi {

	static void register(Backend backend) {
	}
}
