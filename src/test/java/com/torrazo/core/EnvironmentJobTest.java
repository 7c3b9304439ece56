/*
 * Runs Environment and checks one button's colour and font, taken from the tables named in the
 * first reply. It then clicks the button, whose handler forces a settings write. The server's
 * message box confirms the write, and the client's env section must hold the new value.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.ClientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J21: a control shows the colour and font of the tables that the first reply names, and a
 * handler's forced settings write reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentJobTest extends RunningAppJob {
	@Test
	public void theButtonShowsItsTableColourAndFontAndItsSettingReachesTheServer() throws Exception {
		app = RunningApp.start("Environment");
		MgButton button = RunningApp.find(app.window.getForm(), MgButton.class);
		// colour 3 of colors.xml (white on blue), font 1 of fonts.xml (bold)
		assertEquals(Integer.toHexString(button.getCurrentTextColor()), Color.WHITE, button.getCurrentTextColor());
		// The back colour's channels are packed as 0xRRGGBB, so one int comparison checks all
		// three.
		assertEquals(0x0078D7, button.getBackColor().getRed() << 16 | button.getBackColor().getGreen() << 8 | button.getBackColor().getBlue());
		assertEquals(Typeface.BOLD, button.getTypeface().getStyle());
		assertEquals(26f, button.getTextSize(), 0f); // 12 points at 160 dpi

		// the handler writes "Tone=Sepia,Lonely" with force (Lonely, a name without a value, is
		// skipped): the server answers that it wrote it
		button.performClick();
		Dialog box = RunningApp.waitForDialog();
		assertEquals("The server wrote the setting.", ((TextView) box.findViewById(android.R.id.message)).getText().toString());
		// The value is looked up under the section key [MAGIC_ENV]TONE.
		assertEquals("Sepia", ClientContext.getInstance().getEnvParams().getSection().getValue("[MAGIC_ENV]TONE"));
	}
}
