package com.torrazo.richclient.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.util.ErrorCodes;
import com.torrazo.xml.XmlTokenizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EnvironmentTest {

	/** a colour table entry of a system colour (FF and the negated code, here 7) names that colour */
	@Test
	public void aSystemColourOfTheColourTableIsKnownByItsCode() {
		assertEquals(MgColor.SystemColor.COLOR_WINDOWFRAME, new MgColor("FFFFFFF9N").getSystemColor());
	}

	@Test
	public void theEnvElementSetsTheSettingsAndTheComponentsDetails() {
		XmlTokenizer parser = ClientContext.getParser();
		parser.resetXml("<env thousands=\".\" decimalseparator=\",\" date=\"-\" time=\":\" encoding=\"65001\""
				+ " component=\"2\" datemode=\"B\" century=\"1950\" idletime=\"0\" local_flags=\"XY\" owner=\"me\"/>"
				+ "<language>");
		Environment env = new Environment();
		env.fillData();

		assertEquals('.', env.getThousandsSeparator());
		assertEquals(',', env.getDecimalSeparator());
		assertEquals('-', env.getDateSeparator());
		assertEquals("UTF-8", env.getCharset());
		assertEquals('B', env.getDateMode(2));
		assertEquals(1950, env.getCentury(2));
		// an idle time of 0 is the shortest one, a second
		assertEquals(1, env.getIdleTime(2));
		assertTrue(env.isDelimiter('Y'));
		// local_flags is the last setting read
		assertNull(env.getOwner());
		assertEquals("language", parser.getTagName());
	}

	@Test
	public void anEmptyEncodingKeepsTheEncodingAndTheSettingsAfterItAreRead() {
		XmlTokenizer parser = ClientContext.getParser();
		parser.resetXml("<env encoding=\"\" component=\"2\" century=\"1950\"/><language>");
		Environment env = new Environment();
		String charset = env.getCharset();
		env.fillData();

		assertEquals(charset, env.getCharset());
		assertEquals(1950, env.getCentury(2));
	}

	@Test
	public void theLanguageElementReplacesTheDefaultMessages() {
		XmlTokenizer parser = ClientContext.getParser();
		parser.resetXml("<language><ConstLangFileContent><Lang><ErrorCodes>"
				+ "<ErrorMessage id=\"" + ErrorCodes.INVALID_DATE + "\">Date invalide</ErrorMessage>"
				+ "</ErrorCodes></Lang></ConstLangFileContent></language><task>");
		LanguageData language = new LanguageData();
		language.init();

		assertEquals("Date invalide", language.getMessage(ErrorCodes.INVALID_DATE));
		assertEquals("Invalid time", language.getMessage(ErrorCodes.INVALID_TIME));
		// without MLS content a text is its own translation
		assertEquals("Customer", language.translate("Customer"));
		assertEquals("task", parser.getTagName());
	}

	@Test
	public void aSettingsWriteStoresEachPairAndSkipsANameWithoutAValue() {
		EnvironmentConfig.EnvironmentSection section = new EnvironmentConfig.EnvironmentSection();
		// not forced: nothing goes to the server
		assertFalse(section.parseAndApply("Tone=Sepia,Lonely,[MAGIC_COMMS]Port=a,b,c", false));
		assertEquals("Sepia", section.getValue("[MAGIC_ENV]TONE"));
		assertEquals("a,b,c", section.getValue("[MAGIC_COMMS]PORT"));
	}

	/** the delta names each changed setting in its own closed param element */
	@Test
	public void theDeltaOfTheSettingsClosesEachParamElement() {
		EnvironmentConfig.EnvironmentSection section = new EnvironmentConfig.EnvironmentSection();
		section.put("TONE", new EnvironmentConfig.ValueEntry("Sepia"));
		section.remove("PORT");
		assertEquals("<environment><param name=\"TONE\" value=\"Sepia\" writeToINI=F/>"
				+ "<param name=\"PORT\" removed=\"Y\"/></environment>", section.toXml());
		// sent once: nothing is left for the next delta
		assertEquals("", section.toXml());
	}

	@Test
	public void aLogicalNameWhoseValueRefersToItselfIsLeftAsItIs() throws InterruptedException {
		final EnvironmentConfig.EnvironmentSection section = new EnvironmentConfig.EnvironmentSection();
		section.put("[MAGIC_LOGICAL_NAMES]Root", new EnvironmentConfig.ValueEntry("c:"));
		section.put("[MAGIC_LOGICAL_NAMES]Home", new EnvironmentConfig.ValueEntry("%Root%\\%Home%"));
		// expanded on a thread of its own, so an expansion that never ends fails the test
		final String[] expanded = new String[1];
		Thread expansion = new Thread(() -> expanded[0] = section.expandVariables("%Root%\\data %Home%"));
		expansion.setDaemon(true);
		expansion.start();
		expansion.join(10000);
		assertEquals("c:\\data %Home%", expanded[0]);
	}
}
