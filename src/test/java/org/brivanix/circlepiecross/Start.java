/*
 * Plays a test script against the game through a Host: it reads the lines of the file named by the
 * script property, or a default wait-then-screenshot pair, splits each line into words and leading
 * integers, and maps the first word to one Host call, then calls host.end once every step has run.
 * The dialog step prints the title, message and visible button labels of the dialog that Host
 * reports.
 */
package org.brivanix.circlepiecross;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: runs the game on Robolectric at 480x800 and plays the script named by
 * -Dscript=FILE, one step a line (see README). With no script it saves target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = Host.ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		List<String> steps = script == null ? Arrays.asList("wait 1000", "shot start")
				: Files.readAllLines(Paths.get(script));
		Host host = new Host();
		for (String step : steps) {
			String[] word = step.trim().split("\\s+");
			// A blank line trims and splits to a single empty word, so it is skipped like a
			// comment line.
			if (word[0].isEmpty() || word[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + step.trim());
			int[] numbers = new int[word.length - 1];
			// Parsing stops at the first word that isn't an integer, and later slots stay 0; "drag
			// 10 20 x 5" gives [10, 20, 0, 0].
			for (int i = 1; i < word.length && word[i].matches("-?\\d+"); i++) {
				numbers[i - 1] = Integer.parseInt(word[i]);
			}
			switch (word[0]) {
			case "tap":
				host.tap(numbers[0], numbers[1]);
				break;
			case "drag":
				host.drag(numbers);
				break;
			case "key":
				if (!word[1].equals("back")) {
					throw new IllegalArgumentException("only key back: " + step);
				}
				host.back();
				break;
			case "wait":
				host.waitMs(numbers[0]);
				break;
			case "shot":
				host.shot(word[1]);
				break;
			case "dialog":
				System.out.println(describe(Host.dialog()));
				break;
			case "press":
				// Any word other than "positive" presses the negative button.
				host.press(word[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
						: DialogInterface.BUTTON_NEGATIVE);
				break;
			case "restart":
				host.restart();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		// Any step that throws skips this call.
		host.end();
	}

	private static String describe(AlertDialog dialog) {
		if (dialog == null) {
			return "no dialog shows";
		}
		ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
		StringBuilder text = new StringBuilder("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
		// Only visible buttons are listed, with positive before negative.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			if (dialog.getButton(which).getVisibility() == android.view.View.VISIBLE) {
				text.append(" [").append(dialog.getButton(which).getText()).append("]");
			}
		}
		return text.toString();
	}
}
