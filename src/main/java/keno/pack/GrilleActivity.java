/*
 * An Android screen for up to five saved Keno grids, kept as XML files in a KENO folder on
 * external storage, that runs in one of two modes chosen by the "enModeCalcul" extra. In edit mode
 * a 1 to 70 board is shown, taps toggle numbers in numerosRouges, and Enregistrer writes the
 * selection through serialiser. In calc mode the saved grid is shown beside the drawn result, and
 * calculerGains counts matches and applies a payout table times the chosen stake. The spinner
 * drives remplirGrilleSelectionnee, which reads a grid through recupererGrille and
 * ParserXMLGrilles. The menu exports all five grids as CSV rows through a send intent.
 */
package keno.pack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class GrilleActivity extends Activity {

	private Button btnEnregistrer;
	private Button btnEffacer;
	private Button btnCalculer;

	private GridView gridViewGrille;
	private GridView gridViewPetiteGrille;
	private GridView gridViewGrilleResultat;
	private TextView txtResultat;
	private TextView txtTirage;
	private TextView txtMise;

	private Spinner spinnerGrilles;

	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio5;
	private RadioButton radio10;
	
	private RadioGroup radioGroup;
	
	/**
	 * Set only from the intent extras in initialiser; without extras the screen stays in edit
	 * mode.
	 */
	private Boolean enModeCalcul = false;
	private String tirage = "";
	private ArrayList<String> resultat = new ArrayList<String>();
	/**
	 * The list behind the shown board: the strings "1" to "70" in edit mode, or the saved grid's
	 * numbers in calc mode. chargerGrille replaces it, and the adapter holds this same list.
	 */
	private ArrayList<String> grilleEnCours = new ArrayList<String>();
	/**
	 * The numbers chosen on the edit board. The grid view rebuilds the cells that scroll into sight,
	 * so this list, not the cells, holds the choice.
	 */
	private ArrayList<String> numerosRouges = new ArrayList<String>();

	private ProgressBar progressBarTirage;
	private ProgressBar progressBarCalculer;

	/**
	 * Folder for the grid XML files ("Grille 1.xml" and so on) and for the exported CSV.
	 */
	private String cheminDossier = Environment.getExternalStorageDirectory().getPath() + "/KENO/";
	private String charset = "ISO-8859-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grille);

		// initialiser reads the mode and finds the views, and gererAffichage and chargerGrille use
		// both, so it must run first.
		initialiser();
		gererAffichage();

		// In edit mode this empty list is filled with 1 to 70. In calc mode it stays empty until
		// the spinner selection loads a saved grid.
		chargerGrille(new ArrayList<String>());
		chargerListeGrilles();

		if (enModeCalcul)
		{
			chargerResultat();		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grille, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id)
		{
			case R.id.exporterGrille:
				envoyerMail();
				return true;
			case R.id.grilleFermer:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void envoyerMail()
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type makes the chooser offer mail apps.
		i.setType("message/rfc822");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_SUBJECT, "Grilles Keno");
		i.putExtra(Intent.EXTRA_TEXT , "Grilles Keno");
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + creerFichierTemporaire(genererCSV("Grille 1") + 
																					 genererCSV("Grille 2") +
																				     genererCSV("Grille 3") +
																				     genererCSV("Grille 4") +
																				     genererCSV("Grille 5")).getPath()));

		try 
		{
			startActivity(Intent.createChooser(i, "Envoyer un mail"));
		} catch (ActivityNotFoundException ex) 
		{
			Toast.makeText(this, "Aucun client de messagerie n'est présent sur votre systeme.", Toast.LENGTH_SHORT).show();			
		}
	}

	/**
	 * Builds "name;" and then each number followed by ";", padded to ten number fields. For
	 * example, a grid holding 4, 17 and 52 gives "Grille 1;4;17;52;" plus seven more ";" and a
	 * newline. A missing grid (null) gives the name and ten ";".
	 */
	private String genererCSV(String nomGrille)
	{
		ArrayList<String> donnees = recupererGrille(nomGrille);
		StringBuilder sb = new StringBuilder();
		
		sb.append(nomGrille + ";");
		
		int i = 0;

		if (donnees != null)
		{
			i = donnees.size();
			for(int z = 0; z < i;z++) {
				sb.append(donnees.get(z));
				sb.append(";");
			}
		}

		// Padding starts after the last number, so every row has the same column count when the
		// grid has ten numbers or fewer.
		for(int z = i; z < 10;z++) {
			sb.append(";");
		}

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Deletes and recreates grilleKeno.csv, then writes the text with FileWriter. On an
	 * IOException it prints the trace and still returns the File, which may then be empty or
	 * partly written.
	 */
	File creerFichierTemporaire(String donnees)
	{
		File fichier = null;
		FileWriter fw = null;

		try 
		{
			fichier = new File(cheminDossier, "grilleKeno.csv");

			if (fichier.exists()) {
				fichier.delete();
				fichier.createNewFile();
			} else {
				fichier.createNewFile();
			}

			fw = new FileWriter(fichier);
			fw.write(donnees);
			fw.flush();
			fw.close();

		} catch (IOException e1) {
			e1.printStackTrace();
			if (fw != null) try { fw.close(); } catch (IOException e2) { e2.printStackTrace(); }
		}		

		return fichier;
	}

	/**
	 * Toggles the widgets for the current mode; the small board is visible in both modes.
	 */
	private void gererAffichage()
	{
		if (enModeCalcul)
		{
			btnEnregistrer.setVisibility(View.GONE);
			btnEffacer.setVisibility(View.GONE);
			btnCalculer.setVisibility(View.VISIBLE);
			txtResultat.setVisibility(View.VISIBLE);
			txtTirage.setVisibility(View.VISIBLE);
			txtMise.setVisibility(View.VISIBLE);
			gridViewGrille.setVisibility(View.GONE);
			gridViewPetiteGrille.setVisibility(View.VISIBLE);

			gridViewGrilleResultat.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			
			progressBarTirage.setVisibility(View.VISIBLE);
			progressBarCalculer.setVisibility(View.VISIBLE);
		}
		else
		{
			btnEnregistrer.setVisibility(View.VISIBLE);
			btnEffacer.setVisibility(View.VISIBLE);
			btnCalculer.setVisibility(View.GONE);
			txtResultat.setVisibility(View.GONE);
			txtTirage.setVisibility(View.GONE);
			txtMise.setVisibility(View.GONE);
			gridViewGrille.setVisibility(View.VISIBLE);
			gridViewPetiteGrille.setVisibility(View.VISIBLE);
			gridViewGrilleResultat.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			
			progressBarTirage.setVisibility(View.GONE);
			progressBarCalculer.setVisibility(View.GONE);
		}
	}

	private void initialiser() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			enModeCalcul = extras.getBoolean("enModeCalcul");
			tirage = extras.getString("Tirage");
			resultat = extras.getStringArrayList("Resultat");
		}

		btnEnregistrer = (Button) findViewById(R.id.btnEnregistrer);
		btnEffacer = (Button) findViewById(R.id.btnEffacer);
		btnCalculer = (Button) findViewById(R.id.btnCalculer);

		txtResultat = (TextView) findViewById(R.id.txtResultat);
		txtTirage = (TextView) findViewById(R.id.txtTirage);
		txtMise = (TextView) findViewById(R.id.txtMise);

		gridViewGrille = (GridView) findViewById(R.id.gridViewGrille);
		gridViewPetiteGrille = (GridView) findViewById(R.id.gridViewPetiteGrille);
		gridViewGrilleResultat = (GridView) findViewById(R.id.gridViewResultat);

		radio1  = (RadioButton) findViewById(R.id.radio1);
		radio2  = (RadioButton) findViewById(R.id.radio2);
		radio3  = (RadioButton) findViewById(R.id.radio3);
		radio5  = (RadioButton) findViewById(R.id.radio5);
		radio10  = (RadioButton) findViewById(R.id.radio10);
		radioGroup  = (RadioGroup) findViewById(R.id.radioGroup1);

		progressBarTirage = (ProgressBar) findViewById(R.id.progressBarTirage);
		progressBarCalculer = (ProgressBar) findViewById(R.id.progressBarCalculer);

		// Each mode wires only its own controls. Those of the other mode stay without listeners
		// and are hidden by gererAffichage.
		if (!enModeCalcul)
		{
			btnEnregistrer.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Built by walking the board list, so the numbers are saved in ascending board
					// order whatever order they were tapped in.
					ArrayList<String> numerosSelectionnes = new ArrayList<String>();

					for (int i = 0; i < grilleEnCours.size(); i++) 
					{
						// Selection state lives in numerosRouges, in board order here.
						if (numerosRouges.contains(grilleEnCours.get(i)))
						{
							numerosSelectionnes.add(grilleEnCours.get(i));
						}
					}
					
					// More than ten numbers and exactly one number are refused. An empty selection
					// passes on to serialiser and is saved as a grid with no numero elements.
					if (numerosSelectionnes.size() >= 11)
					{
						Toast.makeText(getApplicationContext(), "Veuillez selectionner au maximum 10 numéros !", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (numerosSelectionnes.size() == 1)
						{
							Toast.makeText(getApplicationContext(), "Veuillez selectionner au minimum 2 numéros !", Toast.LENGTH_SHORT).show();							
						}
						else if (serialiser((String) spinnerGrilles.getSelectedItem(), numerosSelectionnes))
						{
							Toast.makeText(getApplicationContext(), "Grille enregistrée !", Toast.LENGTH_SHORT).show();						
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Impossible d'enregistrer la grille !", Toast.LENGTH_SHORT).show();
						}
					}					
				}
			});

			btnEffacer.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					effacerGrille();
				}
			});	

			gridViewGrille.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View vue, int x, long y) 
				{     
					// The cell's text colour is the toggle: black turns red and the number is
					// added to numerosRouges, and any other colour turns black and the number is
					// removed. The list mirrors the colours so that getView can repaint cells that
					// are rebuilt.
					TextView btnNumero = (TextView)vue.findViewById(R.id.idBoule);  

					if (btnNumero.getCurrentTextColor() == getResources().getColor(R.color.black))
					{
						btnNumero.setTextColor(getResources().getColor(R.color.red));
						numerosRouges.add(btnNumero.getText().toString());
					}
					else
					{
						btnNumero.setTextColor(getResources().getColor(R.color.black));
						numerosRouges.remove(btnNumero.getText().toString());
					}
				};
			});
		}
		else //Mode Calcul
		{
			// The draw text passed in the extras is shown as it is.
			txtTirage.setText(tirage);

			btnCalculer.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The radio buttons are checked in order and the last checked one wins; with
					// none checked the stake stays 0, so any gain shows as 0.
					int mise = 0;
					
					if (radio1.isChecked())
					{
						mise = 1;
					}

					if (radio2.isChecked())
					{
						mise = 2;
					}

					if (radio3.isChecked())
					{
						mise = 3;
					}

					if (radio5.isChecked())
					{
						mise = 5;
					}

					if (radio10.isChecked())
					{
						mise = 10;
					}

					// Nothing is computed until a saved grid has loaded into the small board.
					if (grilleEnCours.size() > 0)
					{
						calculerGains(mise);
					}
				}
			});	
		}

		spinnerGrilles = (Spinner) findViewById(R.id.spinnerGrilles);

		spinnerGrilles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View vue, int position, long id) 
			{
				remplirGrilleSelectionnee((String) spinnerGrilles.getSelectedItem());    
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				// With no selection the first grid is loaded by name.
				remplirGrilleSelectionnee("Grille 1");					    	                            
			}
		});
	}

	/**
	 * Replaces <name>.xml with a <grille> root holding one <numero> per number, encoded in
	 * ISO-8859-1. Returns false, after printing the stack trace, if the file cannot be created,
	 * opened or written.
	 */
	private boolean serialiser(String nomGrille, ArrayList<String> donnees)
	{
		// mkdir creates only the last folder level.
		File dossier = new File(cheminDossier);
		if(!dossier.exists())
		{
			dossier.mkdir();
		}

		File fichier = new File(cheminDossier, nomGrille + ".xml");

		// The old file is removed and a new one created, so each save starts from an empty file.
		if (fichier.exists()) {
			fichier.delete();
		}

		if (!fichier.exists()) {

			try {

				fichier.createNewFile();

			} catch (IOException e) {			
				e.printStackTrace();
				return false;
			}
		}

		FileOutputStream fis = null;
		try {
			fis = new FileOutputStream(fichier);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		XmlSerializer s = Xml.newSerializer();

		// Ecriture du fichier XML 
		try {
			s.setOutput(fis, charset);
			// A null encoding lets the serializer use the charset given to setOutput, and true
			// marks the document as standalone.
			s.startDocument(null,true);
			s.startTag(null, "grille");

			for (String n : donnees)
			{
				s.startTag(null, "numero");
				s.text(n);
				s.endTag(null, "numero");
			}

			s.endTag(null, "grille");
			s.endDocument();

			s.flush();
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
			// fis is not null here, because a failed open has already returned false above.
			try { fis.close(); } catch (IOException e2) { e2.printStackTrace(); }
			return false;
		}
		return true;
	}

	/**
	 * Takes the given list as the board's list. In edit mode it appends 1 to 70 to that list, so
	 * callers pass an empty one. In calc mode it shows the list unchanged. Either way the adapter
	 * goes to the board of the current mode.
	 */
	private void chargerGrille(ArrayList<String> listeNumero)
	{		
		grilleEnCours = listeNumero;

		if (!enModeCalcul)
		{
			for (int i = 1; i < 71; i++)
			{
				grilleEnCours.add(Integer.toString(i));
			}
		}

		ResultatAdapter adapter = new ResultatAdapter(this, R.layout.gridview_cellule, grilleEnCours)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The grid view rebuilds cells as they scroll, so each rebuilt cell is painted red
				// again if its number is in numerosRouges.
				View vue = super.getView(position, convertView, parent);
				if (numerosRouges.contains(getItem(position)))
				{
					((TextView)vue.findViewById(R.id.idBoule)).setTextColor(getResources().getColor(R.color.red));
				}
				return vue;
			}
		};

		if (!enModeCalcul)
		{
			gridViewGrille.setAdapter(adapter);
		}
		else
		{
			gridViewPetiteGrille.setAdapter(adapter);
		}
	}

	private void chargerResultat()
	{
		// Shows the drawn numbers, from the "Resultat" extra, on their own board.
		ResultatAdapter adapter = new ResultatAdapter(this, R.layout.gridview_cellule, resultat);
		gridViewGrilleResultat.setAdapter(adapter);
	}

	/**
	 * These five names also serve as file names and as the rows exported by envoyerMail.
	 */
	private void chargerListeGrilles()
	{
		List<String> liste = new ArrayList<String>();

		liste.add("Grille 1");
		liste.add("Grille 2");
		liste.add("Grille 3");
		liste.add("Grille 4");
		liste.add("Grille 5");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, liste);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerGrilles.setAdapter(dataAdapter);
	}

	/**
	 * Clears the selection list, then paints black only the cells currently attached to the board.
	 */
	private void effacerGrille() {

		numerosRouges.clear();
		for (int i = 0; i < gridViewGrille.getChildCount(); i++) 
		{
			View vi = gridViewGrille.getChildAt(i);
			TextView btnNumero = (TextView)vi.findViewById(R.id.idBoule);

			btnNumero.setTextColor(getResources().getColor(R.color.black));
		}

	}	

	/**
	 * Loads a grid by name and treats a missing or unreadable file as an empty grid. Calc mode
	 * rebuilds the small board and clears the previous gain text. Edit mode clears the selection,
	 * then records the loaded numbers and paints the attached cells to match.
	 */
	private void remplirGrilleSelectionnee(String nomGrille) {

		ArrayList<String> grille = recupererGrille(nomGrille);

		if (grille == null)
		{
			grille = new ArrayList<String>();
		}
		
		if (enModeCalcul)
		{
			chargerGrille(grille);
			txtResultat.setText("");
		}
		else
		{
			effacerGrille();
		}
		
		if (!enModeCalcul)
		{
			// Filling numerosRouges keeps the selection right for cells that are built later,
			// which this loop does not reach.
			numerosRouges.addAll(grille);
			for (int i = 0; i < gridViewGrille.getChildCount(); i++) 
			{
				View vi = gridViewGrille.getChildAt(i);
				TextView btnNumero = (TextView)vi.findViewById(R.id.idBoule);

				if (grille.contains(btnNumero.getText().toString()))
				{
					btnNumero.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					btnNumero.setTextColor(getResources().getColor(R.color.black));	            		
				}
			}
		}
	}

	/**
	 * Counts matches by walking the small board's child views and paints each match red, so only
	 * cells that are currently laid out are counted. The payout is looked up from the count of
	 * chosen numbers and the count found, then multiplied by the stake. For example, 5 chosen, 4
	 * found and a stake of 2 gives 10 × 2 = 20.
	 */
	private void calculerGains(int misePari)
	{
		int gains = 0;
		int nombreTrouves = 0;
		int nombreChoisis = grilleEnCours.size();
		
		//On compte les numéros de la grille présents dans le résultat
		for (int i = 0; i < gridViewPetiteGrille.getChildCount(); i++) 
		{
			View vi = gridViewPetiteGrille.getChildAt(i);
			TextView btnNumero = (TextView)vi.findViewById(R.id.idBoule);

			if (resultat.contains(btnNumero.getText().toString()))
			{
				btnNumero.setTextColor(getResources().getColor(R.color.red));
				nombreTrouves++;
			}
		}

		// A chosen count outside 2 to 10 matches no case and leaves the gain at 0. For 8, 9 and 10
		// chosen, zero matches also pays.
		switch (nombreChoisis)
		{
		case 2:
			gains = 0;
			if (nombreTrouves == 2) {gains = 6;}
			break;
		case 3:
			gains = 0;
			if (nombreTrouves == 2) {gains = 2;}
			if (nombreTrouves == 3) {gains = 10;}
			break;
		case 4:
			gains = 0;
			if (nombreTrouves == 3) {gains = 5;}
			if (nombreTrouves == 4) {gains = 50;}
			break;
		case 5:
			gains = 0;
			if (nombreTrouves == 3) {gains = 2;}
			if (nombreTrouves == 4) {gains = 10;}
			if (nombreTrouves == 5) {gains = 100;}
			break;
		case 6:
			gains = 0;
			if (nombreTrouves == 4) {gains = 2;}
			if (nombreTrouves == 5) {gains = 30;}
			if (nombreTrouves == 6) {gains = 1000;}
			break;
		case 7:
			gains = 0;
			if (nombreTrouves == 4) {gains = 2;}
			if (nombreTrouves == 5) {gains = 5;}
			if (nombreTrouves == 6) {gains = 70;}
			if (nombreTrouves == 7) {gains = 3000;}
			break;
		case 8:
			gains = 0;
			if (nombreTrouves == 0) {gains = 2;}
			if (nombreTrouves == 5) {gains = 5;}
			if (nombreTrouves == 6) {gains = 20;}
			if (nombreTrouves == 7) {gains = 100;}
			if (nombreTrouves == 8) {gains = 10000;}
			break;
		case 9:
			gains = 0;
			if (nombreTrouves == 0) {gains = 1;}
			if (nombreTrouves == 4) {gains = 1;}
			if (nombreTrouves == 5) {gains = 2;}
			if (nombreTrouves == 6) {gains = 8;}
			if (nombreTrouves == 7) {gains = 20;}
			if (nombreTrouves == 8) {gains = 200;}
			if (nombreTrouves == 9) {gains = 40000;}
			break;
		case 10:
			gains = 0;
			if (nombreTrouves == 0) {gains = 1;}
			if (nombreTrouves == 5) {gains = 2;}
			if (nombreTrouves == 6) {gains = 5;}
			if (nombreTrouves == 7) {gains = 15;}
			if (nombreTrouves == 8) {gains = 100;}
			if (nombreTrouves == 9) {gains = 2500;}
			if (nombreTrouves == 10) {gains = 200000;}
			break;			
		}
		
		// The table gives the gain for a stake of 1; it scales linearly with the stake.
		gains = gains * misePari;
		
		StringBuilder gainAAfficher = new StringBuilder();
		
		gainAAfficher.append("Nombre de numéros : " + String.valueOf(nombreTrouves) + "\n");
		gainAAfficher.append("Gains : " + String.valueOf(gains) + "€");
		
		txtResultat.setText(gainAAfficher);

	}

	/**
	 * Returns null when the file is absent or when the parser cannot be built or the parse fails;
	 * otherwise it returns the numbers the SAX handler collected. Callers treat null as an empty
	 * grid.
	 */
	private ArrayList<String> recupererGrille(String nomGrille)
	{
		ArrayList<String> donnees = null;

		File fichier = new File(cheminDossier, nomGrille + ".xml");

		if (fichier.exists()) {

			SAXParser saxParser = null;

			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				saxParser = factory.newSAXParser();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				return null;
			} catch (SAXException e1) {
				e1.printStackTrace();
				return null;
			}  

			ParserXMLGrilles handler = new ParserXMLGrilles();

			try {
				saxParser.parse(fichier, handler);
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			donnees = handler.getData();
		}

		return donnees;
	}	
}
