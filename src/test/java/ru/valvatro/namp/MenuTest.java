/*
 * Launches MainActivity without the purchase flag and checks the unpaid start: the trial ends
 * expired and none of the four servers runs. It then checks that texts posted to Home keep their
 * line breaks, and that each of the seven menu entries shows its screen's view. Last, it checks
 * that re-creating the activity, as a rotation does, keeps entries 1 to 6 on screen.
 */
package ru.valvatro.namp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvatro.namp.host.Phone;
import ru.valvatro.namp.projectx.FTPService;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void eachMenuEntryShowsItsScreen() {
		MainActivity activity = Phone.launch();
		// unpaid and no licence server: the trial check ends expired and no server starts
		assertTrue(Phone.waitFor(() -> Phone.notices().contains(Strings.expiredTitle + ": " + Strings.expiredMessage), 20000));
		assertFalse(activity.nginxController.isRunning() || activity.databaseController.isRunning()
				|| activity.phpController.isRunning() || FTPService.isRunning());
		assertTrue(Phone.homeText(activity).contains("Nginx server: stopped"));

		// texts posted to Home keep their line breaks
		TextView home = (TextView) activity.findViewById(R.id.homeScreenTextView);
		// Cleared first, so the check sees only the three texts added here.
		home.setText("");
		activity.postHomeText("Starting");
		activity.showHomeText(Strings.installStartText);
		activity.showHomeText(Strings.installDoneText);
		Phone.idle();
		// The expected text is the posted line, a line break, then the two HTML texts rendered
		// back to back. idle lets the posted work run first.
		assertEquals("Starting\n" + Html.fromHtml(Strings.installStartText) + Html.fromHtml(Strings.installDoneText), home.getText().toString());

		// Indexed by menu entry, so entry n must show views[n] and the order has to match the
		// menu.
		int[] views = {R.id.homeScreenTextView, R.id.enableNginx, R.id.enableMySQL, R.id.enablePHPFastCGI,
				R.id.enableFTP, R.id.toolsList, R.id.settingsList};
		for (int entry = 0; entry < views.length; entry++) {
			Phone.select(activity, entry);
			assertNotNull("menu entry " + entry, activity.findViewById(views[entry]));
		}

		// a rotation on any screen, or with a form open, re-creates the activity on the same screen
		for (int entry = 1; entry < views.length; entry++) {
			Phone.select(activity, entry);
			// On the host screen the add-host form is opened first, so a re-creation with a dialog
			// open is covered too.
			if (entry == 1) Phone.tap(activity, R.id.addHostBtn);
			// recreate yields a new activity, so the variable is replaced and later lookups use
			// the live one.
			activity = Phone.controller.recreate().get();
			Phone.idle();
			assertNotNull("rotated on menu entry " + entry, activity.findViewById(views[entry]));
		}
	}
}
