package com.zenrano.airshow;

/**
 * One alarm as stored in the "reveils" preferences: its index, time ("HH:mm"), name, enabled
 * flag and day flags. The day flags are in Calendar.DAY_OF_WEEK order, Sunday first (stored keys
 * "1" to "7"), so index 0 is Sunday and index 1 is Monday.
 */
public class ReveilItem {

	private int id;
	private String heure_reveil;
	private String nom_reveil;
	private int actif;
	/**
	 * jours must hold at least seven entries, Sunday at 0 to Saturday at 6, or the day getters
	 * throw ArrayIndexOutOfBoundsException. The array is kept as passed, not copied.
	 */
	private int[] jours;

	public ReveilItem(int id, String heure, String nom, int actif, int[] jours) {
		this.id = id;
		this.heure_reveil = heure;
		this.nom_reveil = nom;
		this.actif = actif;
		this.jours = jours;
	}

	public String getHeure_reveil() {
		return heure_reveil;
	}

	public String getNom_reveil() {
		return nom_reveil;
	}

	public int getActif() {
		return actif;
	}

	public void setActif(int actif) {
		this.actif = actif;
	}

	public int getDimanche() {
		return jours[0];
	}

	public int getLundi() {
		return jours[1];
	}

	public int getMardi() {
		return jours[2];
	}

	public int getMercredi() {
		return jours[3];
	}

	public int getJeudi() {
		return jours[4];
	}

	public int getVendredi() {
		return jours[5];
	}

	public int getSamedi() {
		return jours[6];
	}
}
