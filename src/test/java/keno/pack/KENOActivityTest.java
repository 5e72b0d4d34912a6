/*
 * Tests KENOActivity against a loopback HTTP server that returns stubs/resultats.xml, and points
 * the activity at it through the keno.serveur system property. The download runs off the main
 * thread and its result arrives as a message on the main looper, so attendre alternates sleeping
 * and idling until the expected state appears. The tests cover the permission request, both draw
 * displays, the intents sent to GrilleActivity and GainsActivity, the failure toast when the
 * server cannot be reached, and the menu actions.
 */
package keno.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KENOActivityTest
{
	private HttpServer serveur;

	/** Serves the results stand-in of stubs/ on this machine, as the results server would. */
	@Before
	public void demarrerServeur() throws Exception
	{
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local
		// to this machine.
		serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serveur.createContext("/resultats.xml", echange ->
		{
			// The file is read on every request relative to the working directory, so tests must
			// run from the project root.
			byte[] contenu = Files.readAllBytes(Paths.get("stubs", "resultats.xml"));
			echange.sendResponseHeaders(200, contenu.length);
			try (OutputStream sortie = echange.getResponseBody())
			{
				sortie.write(contenu);
			}
		});
		serveur.start();
		// The property is set before any activity starts, because the activity downloads results
		// as soon as it is set up.
		System.setProperty("keno.serveur", "http://localhost:" + serveur.getAddress().getPort() + "/resultats.xml");
	}

	@After
	public void arreterServeur()
	{
		serveur.stop(0);
		// The property is cleared so that a later test does not inherit a stopped server's
		// address.
		System.clearProperty("keno.serveur");
	}

	/** Idles the main looper until the download thread's message has been handled. */
	static void attendre(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 400 rounds of 25 ms gives about ten seconds. Sleeping lets the download thread
		// progress, and idling delivers its message; if the condition never holds, the final
		// assertion fails the test.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String texte(KENOActivity activite, int id)
	{
		return ((TextView) activite.findViewById(id)).getText().toString();
	}

	private KENOActivity demarrerEtSynchroniser() throws InterruptedException
	{
		KENOActivity activite = Robolectric.setupActivity(KENOActivity.class);
		// The last-draw label being filled is the sign that the first synchronisation has
		// finished.
		attendre(() -> !texte(activite, R.id.textTirageDernier).isEmpty());
		return activite;
	}

	@Test
	public void demarrageDemandeLeDroitDEcrireEtLeMenuSynchronise() throws InterruptedException
	{
		KENOActivity activite = demarrerEtSynchroniser();
		assertTrue(Arrays.asList(shadowOf(activite).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

		RoboMenu menu = new RoboMenu(activite);
		activite.onCreateOptionsMenu(menu);
		MenuItem synchronisation = menu.findItem(R.id.Synchronisation);
		activite.onOptionsItemSelected(synchronisation);
		// While a synchronisation runs, the menu item shows a ProgressBar as its action view, and
		// it is removed once the download ends.
		assertTrue(synchronisation.getActionView() instanceof ProgressBar);
		attendre(() -> synchronisation.getActionView() == null);
	}

	@Test
	public void synchronisationAfficheLesDeuxDerniersTiragesEtLesTransmet() throws InterruptedException
	{
		KENOActivity activite = demarrerEtSynchroniser();

		assertEquals("16/12/2026 midi", texte(activite, R.id.textTirageDernier));
		assertEquals("15/12/2026 soir", texte(activite, R.id.textTirageAvantDernier));
		assertEquals(20, ((GridView) activite.findViewById(R.id.gridViewTirageDernier)).getAdapter().getCount());
		// The grids hold the draws' numbers as strings, twenty per draw.
		assertEquals("1", ((GridView) activite.findViewById(R.id.gridViewTirageAvantDernier)).getAdapter().getItem(0));

		// The second calculate button opens calculation mode for the draw before last, passing its
		// label and its twenty numbers, the last of which is 69.
		activite.findViewById(R.id.btnCalculer2).performClick();
		Intent intent = shadowOf(activite).getNextStartedActivity();
		assertEquals(GrilleActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("enModeCalcul", false));
		assertEquals("15/12/2026 soir", intent.getStringExtra("Tirage"));
		assertEquals(20, intent.getStringArrayListExtra("Resultat").size());
		assertEquals("69", intent.getStringArrayListExtra("Resultat").get(19));

		// Serveur injoignable : message d'erreur, les tirages affichés restent
		serveur.stop(0);
		shadowOf(activite).clickMenuItem(R.id.Synchronisation);
		attendre(() -> "Impossible de récupérer les résultats des tirages !".equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh only shows a toast, and the draws already displayed are kept.
		assertEquals("16/12/2026 midi", texte(activite, R.id.textTirageDernier));
	}

	@Test
	public void calculerAvantToutTirageDemandeDActualiser() throws InterruptedException
	{
		// Nothing is expected to listen on port 1, so the first download fails and no draw is ever
		// loaded.
		System.setProperty("keno.serveur", "http://localhost:1/resultats.xml");
		KENOActivity activite = Robolectric.setupActivity(KENOActivity.class);
		attendre(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Impossible de récupérer les résultats des tirages !", ShadowToast.getTextOfLatestToast());
		activite.findViewById(R.id.btnCalculer1).performClick();
		// Without a loaded draw, the calculate button asks for a refresh instead of opening the
		// grids screen.
		assertEquals("Veuillez actualiser les tirages avant de voir vos gains", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuGainsOuvreLeTableauDesGains() throws Exception
	{
		KENOActivity activite = demarrerEtSynchroniser();

		shadowOf(activite).clickMenuItem(R.id.Gains);
		Intent intent = shadowOf(activite).getNextStartedActivity();
		GainsActivity gains = Robolectric.buildActivity(GainsActivity.class, intent).setup().get();
		WebView webView = (WebView) gains.findViewById(R.id.webViewGains);
		// The gains menu opens GainsActivity, which loads the gains.html asset with built-in zoom
		// enabled.
		assertEquals("file:///android_asset/gains.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
		// Opening the asset fails with an exception if gains.html is not packaged, so this line
		// checks that the page exists.
		gains.getAssets().open("gains.html").close();

		shadowOf(gains).clickMenuItem(R.id.gainsFermer);
		assertTrue(gains.isFinishing());
	}

	@Test
	public void menuMesGrillesOuvreLEditionEtQuitterFerme() throws InterruptedException
	{
		KENOActivity activite = demarrerEtSynchroniser();

		shadowOf(activite).clickMenuItem(R.id.MesGrilles);
		Intent intent = shadowOf(activite).getNextStartedActivity();
		assertEquals(GrilleActivity.class.getName(), intent.getComponent().getClassName());
		// The grids menu opens the editing mode, which shows all 70 numbers.
		assertFalse(intent.getBooleanExtra("enModeCalcul", true));
		GrilleActivity grilles = Robolectric.buildActivity(GrilleActivity.class, intent).setup().get();
		assertEquals(70, ((GridView) grilles.findViewById(R.id.gridViewGrille)).getAdapter().getCount());

		shadowOf(activite).clickMenuItem(R.id.Quitter);
		assertTrue(activite.isFinishing());
	}
}
