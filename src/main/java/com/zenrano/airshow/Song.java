package com.zenrano.airshow;

import com.zenrano.airshow.autov2.utils.CurrentTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A track as the titrage API gives it; any field may be null.
 */
public class Song {

	public String titre;
	public String artiste;
	public String pochette;
	public String lien_achat;

	public Song() {
	}

	public Song(String titre, String artiste, String pochette) {
		this(titre, artiste, pochette, null);
	}

	public Song(String titre, String artiste, String pochette, String lien_achat) {
		this.titre = titre;
		this.artiste = artiste;
		this.pochette = pochette;
		this.lien_achat = lien_achat;
	}

	/**
	 * Same track when title and artist are the same; the cover and the buy link found later do
	 * not make it another track.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Song)) return false;
		Song s = (Song) o;
		return same(titre, s.titre) && same(artiste, s.artiste);
	}

	@Override
	public int hashCode() {
		// Uses only titre and artiste, like equals, so equal songs hash alike; null counts as 0.
		// Example: titre "A" (hash 65) and a null artiste give 65 * 31 = 2015.
		return (titre == null ? 0 : titre.hashCode()) * 31 + (artiste == null ? 0 : artiste.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The "now listening" text: "artiste - titre", or only the part that is known.
	 */
	@Override
	public String toString() {
		// The literal text "null" counts as missing, just like null and empty.
		boolean hasTitre = titre != null && titre.length() > 0 && !titre.equals("null");
		boolean hasArtiste = artiste != null && artiste.length() > 0 && !artiste.equals("null");
		if (hasTitre && hasArtiste) return artiste + " - " + titre;
		if (hasTitre) return titre;
		if (hasArtiste) return artiste;
		return "";
	}

	/**
	 * The JSON stored by CurrentTrackHelper and read back by the players; a null field is left out.
	 */
	public String SongToJsonString() {
		JSONObject json = new JSONObject();
		try {
			// lien_achat is not written, so it is lost on a round trip through this JSON.
			json.put(CurrentTrackHelper.PREFS_CURRENT_TRACK_TITLE, titre);
			json.put(CurrentTrackHelper.PREFS_CURRENT_TRACK_ARTIST, artiste);
			json.put(CurrentTrackHelper.PREFS_CURRENT_TRACK_COVER, pochette);
		} catch (JSONException e) {
		}
		// Never throws: a JSONException is dropped, leaving whatever fields were put so far.
		return json.toString();
	}
}
