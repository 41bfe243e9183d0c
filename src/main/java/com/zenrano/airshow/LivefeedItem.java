/*
 * A plain holder for one live-feed entry. It keeps 28 String fields, all filled at once by the
 * positional constructor, and exposes each field through a getter and setter pair that does no
 * conversion or checking. Numeric-looking values such as photo sizes and the numbered resultat
 * slots stay as text, so any parsing or validation is left to the code that reads them. Nothing
 * here is synchronized, so an instance should be filled and read on one thread or handed over
 * before anyone changes it.
 */
package com.zenrano.airshow;

public class LivefeedItem {

	
	/**
	 * Each field accepts null, because neither the constructor nor the setters check their input;
	 * readers must handle null for any value.
	 */
	private String idlivefeeds;
	private String date_publication;
	private String message;
	private String auteur;
	private String urlyoutube;
	private String idyoutube;
	private String type;
	private String auteur_nom;
	private String auteur_photo;
	private String photo;
	/**
	 * Width and height are kept as text, for example "640" and "480". A caller needing numbers
	 * must parse them, and a blank or non-numeric value fails only at that point.
	 */
	private String photo_width;
	private String photo_height;
	private String type_perso;
	private String question;
	/**
	 * This flag is a String rather than a boolean, so its meaning depends on whatever text
	 * producers and readers agree on; this class does not interpret it.
	 */
	private String sondageactif;
    /**
     * Five numbered reponse slots and, below, five numbered resultat slots. The class fixes the
     * count at five and does not check that slot N of one group matches slot N of the other.
     */
    private String reponse1;
    private String reponse2;
    private String reponse3;
    private String reponse4;
    private String reponse5;
    private String resultat1;
    private String resultat2;
    private String resultat3;
    private String resultat4;
    private String resultat5;
    private String titre;
    private String description;
    private String lien;
    
    /**
     * Every argument is a String and is matched by position, so swapping two arguments still
     * compiles and silently stores values in the wrong fields. The argument order must follow the
     * field order declared above, from idlivefeeds through lien.
     */
    public LivefeedItem(String idlivefeeds, String date_publication, String message, String auteur, String urlyoutube, String idyoutube, String type, String auteur_nom,
    		String auteur_photo, String photo, String photo_width, String photo_height, String type_perso, String question, String sondageactif,
    		String reponse1, String reponse2, String reponse3, String reponse4, String reponse5, String resultat1, String resultat2,
    		String resultat3, String resultat4, String resultat5, String titre, String description, String lien)
    {
    	this.idlivefeeds = idlivefeeds;
        this.date_publication = date_publication;
        this.message = message;
        this.auteur = auteur;
        this.urlyoutube = urlyoutube;
        this.idyoutube = idyoutube;
        this.type = type;
        this.auteur_nom = auteur_nom;
        this.auteur_photo = auteur_photo;
        this.photo = photo;
        this.photo_width = photo_width;
        this.photo_height = photo_height;
        this.type_perso = type_perso;
        this.question = question;
        this.sondageactif = sondageactif;
        this.reponse1 = reponse1;
        this.reponse2 = reponse2;
        this.reponse3 = reponse3;
        this.reponse4 = reponse4;
        this.reponse5 = reponse5;
        this.resultat1 = resultat1;
        this.resultat2 = resultat2;
        this.resultat3 = resultat3;
        this.resultat4 = resultat4;
        this.resultat5 = resultat5;
        this.titre = titre;
        this.description = description;
        this.lien = lien;

    }

    /**
     * Getters return the stored reference as is; since String is immutable, callers cannot change
     * the item through it.
     */
    public String getIdlivefeeds() {
        return this.idlivefeeds;
    }
    
    /**
     * Setters overwrite without validation and may be called at any time after construction,
     * replacing what the constructor stored.
     */
    public void setIdlivefeeds(String idlivefeeds) {
        this.idlivefeeds = idlivefeeds;
    }
    
    public String getDate_publication() {
        return this.date_publication;
    }
    
    public void setDate_publication(String date_publication) {
        this.date_publication = date_publication;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getAuteur() {
        return this.auteur;
    }
    
    public void setAuteur(String auteur) {
        this.auteur = auteur;
    }
    
    public String getUrlyoutube() {
        return this.urlyoutube;
    }
    
    public void setUrlyoutube(String urlyoutube) {
        this.urlyoutube = urlyoutube;
    }
    
    public String getIdyoutube() {
        return this.idyoutube;
    }

    public void setIdyoutube(String idyoutube) {
        this.idyoutube = idyoutube;
    }
    
    public String getType() {
        return this.type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getAuteur_nom() {
        return this.auteur_nom;
    }
    
    public void setAuteur_nom(String auteur_nom) {
        this.auteur_nom = auteur_nom;
    }
    
    public String getAuteur_photo() {
        return this.auteur_photo;
    }
    
    public void setAuteur_photo(String auteur_photo) {
        this.auteur_photo = auteur_photo;
    }
    
    public String getPhoto() {
        return this.photo;
    }
    
    public void setPhoto(String photo) {
        this.photo = photo;
    }
    
    /**
     * This returns the width text unchanged, for example "640", or null if none was given.
     */
    public String getPhoto_width() {
        return this.photo_width;
    }
    
    public void setPhoto_width(String photo_width) {
        this.photo_width = photo_width;
    }
    
    public String getPhoto_height() {
        return this.photo_height;
    }
    
    public void setPhoto_height(String photo_height) {
        this.photo_height = photo_height;
    }
    
    public String getType_perso() {
        return this.type_perso;
    }
    
    public void setType_perso(String type_perso) {
        this.type_perso = type_perso;
    }
    
    public String getQuestion() {
        return this.question;
    }
    
    public void setQuestion(String question) {
        this.question = question;
    }
    
    /**
     * This returns the raw text of the flag; callers compare it themselves.
     */
    public String getSondageactif() {
        return this.sondageactif;
    }
    
    public void setSondageactif(String sondageactif) {
        this.sondageactif = sondageactif;
    }
    
    public String getReponse1() {
        return this.reponse1;
    }
    
    public void setReponse1(String reponse1) {
        this.reponse1 = reponse1;
    }
    
    public String getReponse2() {
        return this.reponse2;
    }
    
    public void setReponse2(String reponse2) {
        this.reponse2 = reponse2;
    }
    
    public String getReponse3() {
        return this.reponse3;
    }
    
    public void setReponse3(String reponse3) {
        this.reponse3 = reponse3;
    }
    
    public String getReponse4() {
        return this.reponse4;
    }
    
    public void setReponse4(String reponse4) {
        this.reponse4 = reponse4;
    }
    
    public String getReponse5() {
        return this.reponse5;
    }
    
    public void setReponse5(String reponse5) {
        this.reponse5 = reponse5;
    }
    
    /**
     * The result is text even when it holds a count, so "10" sorts before "9" unless the caller
     * parses it first.
     */
    public String getResultat1() {
        return this.resultat1;
    }
    
    public void setResultat1(String resultat1) {
        this.resultat1 = resultat1;
    }
    
    public String getResultat2() {
        return this.resultat2;
    }
    
    public void setResultat2(String resultat2) {
        this.resultat2 = resultat2;
    }
    
    public String getResultat3() {
        return this.resultat3;
    }
    
    public void setResultat3(String resultat3) {
        this.resultat3 = resultat3;
    }
    
    public String getResultat4() {
        return this.resultat4;
    }
    
    public void setResultat4(String resultat4) {
        this.resultat4 = resultat4;
    }
    
    public String getResultat5() {
        return this.resultat5;
    }
    
    public void setResultat5(String resultat5) {
        this.resultat5 = resultat5;
    }
    
    public String getTitre() {
        return this.titre;
    }
    
    public void setTitre(String titre) {
        this.titre = titre;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * lien, like every other field, is returned exactly as it was last set.
     */
    public String getLien() {
        return this.lien;
    }
    
    public void setLien(String lien) {
        this.lien = lien;
    }
}
