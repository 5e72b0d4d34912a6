/*
 * Main screen of a KENO results app. On creation, and each time the Synchronisation menu item is
 * chosen, it downloads an XML results file on a background thread into a KENO folder on external
 * storage, then posts a message to a main-thread Handler. For a completed download, that handler
 * parses the saved file and shows the first two results in text and grid views. The fields
 * dernierResultat and avantdernierResultat are set only by that parse; the two buttons read them
 * to open GrilleActivity in calculation mode. The kept menu lets the refresh item show a progress
 * view from the start of a sync until the handler receives TERMINE or ERREUR.
 */
package keno.pack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class KENOActivity extends Activity 
{
	private Menu optionsMenu;
	/**
	 * Read from the "keno.serveur" system property when it is set, else the built-in default; only
	 * recupererFichierResultats uses it.
	 */
	private String cheminFichierServeurResultats = System.getProperty("keno.serveur", "https://tirages.example/resultats/resultats.xml");
	/**
	 * Ends with a separator, and both the download and chargerGrilles join it with the same file
	 * name "resultatsKeno.xml".
	 */
	private String cheminDossier = Environment.getExternalStorageDirectory().getPath() + File.separator + "KENO" + File.separator;
	/**
	 * Both stay null until chargerGrilles finds at least one result (or two, for the second); the
	 * button listeners test for null before use.
	 */
	private Resultat dernierResultat, avantdernierResultat;
	private Button buttonCalculer1, buttonCalculer2;
    private AdView adView;
	
	@Override
	public void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		setContentView(R.layout.keno);
        
        // adView must be set here because onPause, onResume and onDestroy call it with no null
        // check.
        MobileAds.initialize(KENOActivity.this, getString(R.string.admob_id));
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest); 
		
		// Listeners are wired before the first sync, so a tap before the download is parsed
		// reaches the null checks and shows the toast.
		initialiser();
		
		//On a besoin du droit d'écrire dans la mémoire externe
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Si on n'a pas le droit, on lance une fenêtre pour le demander
			ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
		}
		
		//Telecharger et récuperer les résultats
		synchronisationServeur();
	}
    
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
	
	private void initialiser()
	{
		buttonCalculer1 = (Button) findViewById(R.id.btnCalculer1);
		buttonCalculer1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Passes the draw date and numbers that ouvrirGrilles stores under "Tirage" and
				// "Resultat", with "enModeCalcul" true.
				if ( dernierResultat != null ) ouvrirGrilles(true, dernierResultat.getDateTirage(), dernierResultat.getListNumero());	
				else Toast.makeText(getApplicationContext(),"Veuillez actualiser les tirages avant de voir vos gains",Toast.LENGTH_SHORT).show();
			}
		});
		
		buttonCalculer2 = (Button) findViewById(R.id.btnCalculer2);
		buttonCalculer2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// If no sync has yet parsed at least two results, this field is still null and
				// this button shows the toast even when the first one works.
				if ( avantdernierResultat != null ) ouvrirGrilles(true, avantdernierResultat.getDateTirage(), avantdernierResultat.getListNumero());		
				else Toast.makeText(getApplicationContext(),"Veuillez actualiser les tirages avant de voir vos gains",Toast.LENGTH_SHORT).show();
			}
		});	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Kept so refreshActionButtonState can find the Synchronisation item; if the first sync
		// from onCreate starts before this runs, no progress view is shown for it.
		optionsMenu = menu;
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.keno, menu);
		return true;
	} 
	
	//Quand l'utilisateur choisit les élements dans le menu
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		  case R.id.Synchronisation :
			  synchronisationServeur();
			  return true;
		  case R.id.Gains:
			  ouvrirGainsPotentiels();
			  return true;
		  case R.id.MesGrilles :
			  // Plain mode: an empty date and a null number list, since no draw is being compared.
			  ouvrirGrilles(false,"",null);
			  return true;
		  case R.id.Quitter :
	         // After finish() there is no return, so this case falls through to the super call,
	         // whose result is returned.
	         finish();
		}
	     return super.onOptionsItemSelected(item);
	}
	
	
	private void ouvrirGainsPotentiels()
	{
		Intent intentGains = new Intent(this,GainsActivity.class);
	    startActivity(intentGains);
	}
	
	
	//Sert à ouvrir la page gérant les grilles
	private void ouvrirGrilles(Boolean enModeCalcul, String tirage, ArrayList<String> resultat)
	{
		Intent intentMesGrilles = new Intent(this,GrilleActivity.class);		
		Bundle bdl = new Bundle();
		bdl.putBoolean("enModeCalcul", enModeCalcul);//Mode Calcul?
		bdl.putStringArrayList("Resultat",resultat);// le résultat 
		bdl.putString("Tirage", tirage);//la date du tirage 
		intentMesGrilles.putExtras(bdl);
		startActivity(intentMesGrilles);
	}
	
	
	//Permet d'envoyer un message à notre Handler
	private void ecrireMessage(String etat)
	{
		Bundle bdl = new Bundle();
		// The state string is both key and value; the handler tells outcomes apart only by which
		// key holds a non-null value.
		bdl.putString(etat,etat);
		Message msg = new Message();
		msg.setData(bdl);
		// Called from the download thread; the Handler was built on the main thread when the
		// activity was constructed, so handleMessage and its view updates run there.
		handler.sendMessage(msg);
	}
	
	
	//Mise a jour des résultats
	private void synchronisationServeur()
	{
		// Shown before the thread starts and cleared only by the handler, on either outcome.
		refreshActionButtonState(true);
		
		//Télécharger les nouveaux résultats, puis inserer les résultats
		Thread threadSynchronisation = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				recupererFichierResultats();
			}
		});
		threadSynchronisation.start();	
	}
	
	
	public void refreshActionButtonState(boolean refreshing)
	{
		if (optionsMenu != null)
		{
			MenuItem refreshItem = optionsMenu.findItem(R.id.Synchronisation);
			if ( refreshItem != null)
			{
		    	// The progress layout replaces the item's icon while refreshing; setting null
		    	// restores the normal item.
		    	if (refreshing) refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		    	else refreshItem.setActionView(null);
			}
		}
	}
	
	
	private void recupererFichierResultats()
	{
		InputStream input = null;
		FileOutputStream fichierSortie = null;
		try
		{
			//Se connecter au serveur	
			URL url = new URL(cheminFichierServeurResultats);
			URLConnection connection = url.openConnection();
			input = connection.getInputStream();
			
			//Creation dossier KENO
			File dossierKENO = new File(cheminDossier);
			// mkdir creates only the last path component; if it fails, the throw reaches the
			// catch, which sends ERREUR.
			if (!dossierKENO.exists() && !dossierKENO.mkdir()) throw new Exception("Impossible de créer le dossier !");
			
			//Recuperer le fichier resultats 
			File fichierResultats = new File(cheminDossier,"resultatsKeno.xml");
			if(fichierResultats.exists()) fichierResultats.delete();
			if ( !fichierResultats.exists() ) fichierResultats.createNewFile();
			fichierSortie = new FileOutputStream(fichierResultats);
	        
			// Copies in 1024-byte chunks, writing only count bytes each time because a read may
			// fill the buffer partly; -1 marks the end of the stream.
			byte data[] = new byte[1024];
	        int count = 0;
	        while ((count = input.read(data)) != -1) fichierSortie.write(data, 0, count); 
	        
	        input.close();
            fichierSortie.close(); 
	        // Sent only after both streams are closed, so the handler parses a file that has been
	        // fully written.
	        ecrireMessage("TERMINE");
		}
		catch(Exception e)
		{
			// Reached on any failure while connecting, creating the folder or copying; it closes
			// whichever streams were opened, then reports ERREUR.
			e.printStackTrace();
			try { if (input != null) input.close(); } catch (IOException e2) { e2.printStackTrace(); }
			try { if (fichierSortie != null) fichierSortie.close(); } catch (IOException e2) { e2.printStackTrace(); }
			ecrireMessage("ERREUR");
		}
	}
	
	
	//Le handler
	private Handler handler = new Handler()
	{
		// A message with neither key changes nothing; both known keys end by restoring the refresh
		// item.
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();

			//Si le téléchargement s'est terminé
			if (bundle.getString("TERMINE") != null)
			{
				//Charger les grilles 
				chargerGrilles();
				//Remettre le bouton de mise à jour à son état normal
				refreshActionButtonState(false);
			}		
			
			//Si une erreur
			if (bundle.getString("ERREUR") != null)
			{
				Toast.makeText(getApplicationContext(),"Impossible de récupérer les résultats des tirages !", Toast.LENGTH_SHORT).show();
    			//Remettre le bouton de mise à jour à son état normal
				refreshActionButtonState(false);
			}
		}
	};
	
	
	//Chargement des grilles
	private void chargerGrilles()
	{		
		//Charger le fichier resultats
		File fichierResultats = new File(cheminDossier,"resultatsKeno.xml");
		if(fichierResultats.exists())
		{
			SAXParser sp = null;
			
			try 
			{
				//Le fichier vient du réseau : pas d'entités externes
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sp = factory.newSAXParser();
			} 
			catch (ParserConfigurationException e2) 
			{
				e2.printStackTrace();
				// A parser that cannot be built ends the load quietly; the fields and views keep
				// their earlier values, and the handler still restores the refresh item
				// afterwards.
				return;
			} 
			catch (SAXException e2) 
			{
				e2.printStackTrace();
				return;
			}
			
			//Parsser Le fichier resultats
			ParserXMLResultats parser = new ParserXMLResultats();
			try 
			{
				// ParserXMLResultats acts as the SAX handler; the Resultat objects it builds are
				// read back with getData.
				sp.parse(fichierResultats, parser);
			} 
			catch (SAXException e) 
			{
				e.printStackTrace();
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return;
			}
			// Index 0 is taken as the latest draw and index 1 as the one before, so the display
			// relies on the order in the file.
			ArrayList<Resultat> listResultats = parser.getData();
			
			// A null or empty list leaves both fields and all four views unchanged.
			if (listResultats != null && listResultats.size() > 0)
			{
				// On prend le dernier résultat
				dernierResultat = listResultats.get(0);
				//Affichage du dernier résultat
				((TextView) findViewById(R.id.textTirageDernier)).setText(dernierResultat.getDateTirage());
			 	((GridView)findViewById(R.id.gridViewTirageDernier)).setAdapter(new ResultatAdapter(this,R.layout.gridview_cellule,dernierResultat.getListNumero())); 
				
			 	// With exactly one result, only the top section is updated, and
			 	// avantdernierResultat keeps whatever value it held before.
			 	if (listResultats.size() > 1)
			 	{
				 	//On prend l'avant-dernier résultat
				 	avantdernierResultat = listResultats.get(1);
					//Affichage de l'avant-dernier résultat
					((TextView) findViewById(R.id.textTirageAvantDernier)).setText(avantdernierResultat.getDateTirage());
				 	((GridView)findViewById(R.id.gridViewTirageAvantDernier)).setAdapter(new ResultatAdapter(this,R.layout.gridview_cellule,avantdernierResultat.getListNumero())); 			 	
			 	}
			}						
			
		}
	}
	
	
}
