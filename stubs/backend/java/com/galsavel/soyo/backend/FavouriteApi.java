package com.galsavel.soyo.backend;

/** Endpoints of the backend replacement: (filled by its issue). */
class FavouriteApi {

	static void register(Backend backend) {
	}
}
