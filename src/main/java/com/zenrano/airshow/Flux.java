package com.zenrano.airshow;

/**
 * The stream being played: its URL.
 */
public class Flux {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String url;

	public Flux(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
