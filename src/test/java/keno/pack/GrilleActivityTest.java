/*
 * Drives GrilleActivity under Robolectric through its intent extras, grid spinner, cell taps,
 * buttons and menu, and checks the outcome through toasts, the colour of the grid cells and the
 * XML and CSV files under the KENO folder of external storage. The ouvrir helper starts the
 * activity, and enregistrer preloads grid files in the XML shape the activity itself saves. The
 * choisir, taper and rouges helpers then switch grids, tap numbers and read back the numbers shown
 * in red. Spinner position p maps to the file "Grille p+1", so position 1 is saved as Grille
 * 2.xml.
 */
package keno.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GrilleActivityTest
{
	/**
	 * Folder where the activity reads and writes grid files; tests create, fill and inspect it
	 * directly.
	 */
	private final File dossier = new File(Environment.getExternalStorageDirectory(), "KENO");

	/** Opens the grids screen with the extras that KENOActivity gives it. */
	private static GrilleActivity ouvrir(boolean enModeCalcul, String tirage, ArrayList<String> resultat)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrilleActivity.class);
		intent.putExtra("enModeCalcul", enModeCalcul);
		intent.putExtra("Tirage", tirage);
		intent.putStringArrayListExtra("Resultat", resultat);
		// setup() takes the activity through create, start and resume and lays out its views, so
		// the GridView already has child cells for taper and rouges to use.
		return Robolectric.buildActivity(GrilleActivity.class, intent).setup().get();
	}

	/**
	 * Writes a grid file exactly as the activity would, keeping the numbers in the given order, so
	 * a test can start with saved grids.
	 */
	private void enregistrer(String nomGrille, String... numeros) throws Exception
	{
		// The folder may not exist yet in a fresh environment, and writing the file would fail
		// without it.
		dossier.mkdirs();
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes' ?><grille>");
		for (String numero : numeros) xml.append("<numero>").append(numero).append("</numero>");
		// The bytes are encoded as ISO-8859-1 to match the encoding named in the XML declaration.
		Files.write(new File(dossier, nomGrille + ".xml").toPath(), xml.append("</grille>").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void choisir(GrilleActivity activite, int position)
	{
		((Spinner) activite.findViewById(R.id.spinnerGrilles)).setSelection(position);
		// The spinner's selection callback is posted to the main looper, so the grid is only
		// reloaded once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void taper(GridView grille, int... numeros)
	{
		// Number n sits at adapter position n-1, but getChildAt counts from the first visible
		// cell. After scrolling so that cell 60 is first, tapping 69 uses child 68-60 = 8, so only
		// numbers currently on screen can be tapped.
		for (int numero : numeros) grille.performItemClick(grille.getChildAt(numero - 1 - grille.getFirstVisiblePosition()), numero - 1, numero - 1);
	}

	/** The numbers shown in red, in grid order. */
	private static List<String> rouges(GrilleActivity activite, int idGrille)
	{
		GridView grille = (GridView) activite.findViewById(idGrille);
		List<String> rouges = new ArrayList<String>();
		// Only laid-out children are checked, so numbers scrolled off screen are never reported
		// even when they are selected.
		for (int i = 0; i < grille.getChildCount(); i++)
		{
			TextView cellule = (TextView) grille.getChildAt(i).findViewById(R.id.idBoule);
			// A cell counts as selected when its text colour equals R.color.red.
			if (cellule.getCurrentTextColor() == activite.getResources().getColor(R.color.red)) rouges.add(cellule.getText().toString());
		}
		return rouges;
	}

	@Test
	public void grilleEnregistreeEstRelueQuandOnLaChoisit()
	{
		GrilleActivity activite = ouvrir(false, "", null);
		GridView grille = (GridView) activite.findViewById(R.id.gridViewGrille);
		// In the default configuration all 70 numbers are laid out at once.
		assertEquals(70, grille.getChildCount());

		choisir(activite, 1);
		taper(grille, 5, 12, 70);
		activite.findViewById(R.id.btnEnregistrer).performClick();
		assertEquals("Grille enregistrée !", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dossier, "Grille 2.xml").exists());

		// Position 0 has no saved file, so switching to it shows nothing red. Switching back then
		// proves the numbers are reloaded from Grille 2.xml and not kept in memory.
		choisir(activite, 0);
		assertEquals(Arrays.asList(), rouges(activite, R.id.gridViewGrille));
		choisir(activite, 1);
		assertEquals(Arrays.asList("5", "12", "70"), rouges(activite, R.id.gridViewGrille));
	}

	@Test
	@Config(qualifiers = "w320dp-h160dp")
	public void numerosHorsEcranSontGardesQuandLaGrilleDefile() throws Exception
	{
		enregistrer("Grille 1", "5", "70");
		GrilleActivity activite = ouvrir(false, "", null);
		GridView grille = (GridView) activite.findViewById(R.id.gridViewGrille);
		// The tiny screen qualifier leaves only part of the 70 cells laid out, which makes
		// scrolling necessary.
		assertTrue(grille.getChildCount() < 70);

		grille.setSelection(69);
		shadowOf(Looper.getMainLooper()).idle();
		// 70 comes from the preloaded file, so it must be shown red as soon as it scrolls into
		// view.
		assertTrue(rouges(activite, R.id.gridViewGrille).contains("70"));
		taper(grille, 69);
		grille.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// After this tap, 70 is off screen and 5 was never touched, yet both must survive the
		// save.
		taper(grille, 12);
		activite.findViewById(R.id.btnEnregistrer).performClick();
		assertEquals("Grille enregistrée !", ShadowToast.getTextOfLatestToast());
		String xml = new String(Files.readAllBytes(new File(dossier, "Grille 1.xml").toPath()), StandardCharsets.ISO_8859_1);
		// The numbers were tapped as 69 then 12, but the file lists 5, 12, 69, 70 in ascending
		// order.
		assertTrue(xml, xml.endsWith("<grille><numero>5</numero><numero>12</numero><numero>69</numero><numero>70</numero></grille>"));
	}

	@Test
	public void enregistrementImpossibleNEstPasAnnonceCommeReussi() throws Exception
	{
		// An empty regular file takes the folder's path, so the grid file cannot be written under
		// it and the activity must report the failure.
		Files.write(dossier.toPath(), new byte[0]);
		GrilleActivity activite = ouvrir(false, "", null);

		taper((GridView) activite.findViewById(R.id.gridViewGrille), 5, 12);
		activite.findViewById(R.id.btnEnregistrer).performClick();
		assertEquals("Impossible d'enregistrer la grille !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void plusDeDixOuUnSeulNumeroSontRefusesEtEffacerVide()
	{
		GrilleActivity activite = ouvrir(false, "", null);
		GridView grille = (GridView) activite.findViewById(R.id.gridViewGrille);

		// Eleven selections exceed the limit of ten, so saving is refused.
		taper(grille, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		activite.findViewById(R.id.btnEnregistrer).performClick();
		assertEquals("Veuillez selectionner au maximum 10 numéros !", ShadowToast.getTextOfLatestToast());

		activite.findViewById(R.id.btnEffacer).performClick();
		assertEquals(Arrays.asList(), rouges(activite, R.id.gridViewGrille));

		// A single number is below the minimum of two. The check on Grille 1.xml shows that a
		// refused save writes nothing.
		taper(grille, 42);
		activite.findViewById(R.id.btnEnregistrer).performClick();
		assertEquals("Veuillez selectionner au minimum 2 numéros !", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dossier, "Grille 1.xml").exists());
	}

	@Test
	public void calculDesGainsSelonLaGrilleEtLaMise() throws Exception
	{
		enregistrer("Grille 1", "3", "7", "12", "15", "2");
		enregistrer("Grille 2", "2", "4", "6", "8", "10", "13", "16", "20");
		ArrayList<String> tirage = new ArrayList<String>(Arrays.asList("3", "7", "12", "15", "18", "21", "24", "29", "33", "36",
				"40", "44", "47", "51", "55", "58", "61", "64", "67", "70"));
		// Calculation mode receives the draw label and its twenty numbers, which is how
		// KENOActivity opens this screen.
		GrilleActivity activite = ouvrir(true, "16/12/2026 midi", tirage);
		TextView txtResultat = (TextView) activite.findViewById(R.id.txtResultat);

		activite.findViewById(R.id.radio2).performClick();
		// Grille 1 plays 3, 7, 12, 15 and 2. The draw holds the first four but not 2, so four
		// numbers are found, and with radio2 chosen the gain shown is 20€.
		activite.findViewById(R.id.btnCalculer).performClick();
		assertEquals("Nombre de numéros : 4\nGains : 20€", txtResultat.getText().toString());
		// The small grid marks only the matched numbers in red.
		assertEquals(Arrays.asList("3", "7", "12", "15"), rouges(activite, R.id.gridViewPetiteGrille));

		// 8 numbers played and none found still pays
		choisir(activite, 1);
		// Changing grids clears the previous result until Calculer is pressed again.
		assertEquals("", txtResultat.getText().toString());
		activite.findViewById(R.id.radio1).performClick();
		activite.findViewById(R.id.btnCalculer).performClick();
		// Grille 2 plays 2, 4, 6, 8, 10, 13, 16 and 20, none of which is in the draw, so zero are
		// found, yet radio1 still yields 2€.
		assertEquals("Nombre de numéros : 0\nGains : 2€", txtResultat.getText().toString());
	}

	@Test
	public void exportEcritLesCinqGrillesEtLesJointAuMail() throws Exception
	{
		enregistrer("Grille 1", "3", "7");
		enregistrer("Grille 3", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
		GrilleActivity activite = ouvrir(false, "", null);

		shadowOf(activite).clickMenuItem(R.id.exporterGrille);

		File csv = new File(dossier, "grilleKeno.csv");
		// Each line is the grid name followed by ten number slots, each preceded by a semicolon,
		// and a final semicolon. Grids 2, 4 and 5 have no file, so all their slots are empty.
		assertEquals(Arrays.asList("Grille 1;3;7;;;;;;;;;", "Grille 2;;;;;;;;;;;", "Grille 3;1;2;3;4;5;6;7;8;9;10;",
				"Grille 4;;;;;;;;;;;", "Grille 5;;;;;;;;;;;"), Files.readAllLines(csv.toPath()));
		// Export then starts a chooser wrapping a send intent whose stream is the CSV file's URI.
		Intent chooser = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(csv), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(activite).clickMenuItem(R.id.grilleFermer);
		// The close menu item finishes the activity.
		assertTrue(activite.isFinishing());
	}
}
