package com.galsavel.soyo.backend;

/** Endpoints of the backend replacement: (filled by its issue). */
class TrainingApi {

	static void register(Backend backend) {
	}
}
