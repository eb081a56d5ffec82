/*
 * Holds one ride row's display texts and raw values; ClassPullRichieste fills only the first five
 * text fields.
 */
package it.lordedor.driver;

import java.util.Date;

public class ClassRowItems {
	String txtCorsaID;
	String txtCorsaPasseggeri;
	String txtCorsaIndirizzo;
	String txtCorsaTempo;
	String txtCorsaDistanza;
	String txtCorsaData;
	String txtCorsaPartenza;
	String txtCorsaDurata;
	Integer txtCorsaDurataRaw;
	Integer txtCorsaDistanzaRaw;
	Date txtCorsaDataRaw;
	
}
