/*
 * Turns characters into multitap key presses for the remote. At construction it reads a raw XML
 * keymap for the TV model and keeps the sequence strings of one language. For each character it
 * finds the first sequence containing it: the sequence's list position becomes the key number and
 * the character's position within the sequence becomes the repeat count. These are sent with a
 * model-specific end value through the KeySender thread, and sendCommand routes end value zero to
 * a plain command send and anything else to a text send.
 */
package philips.myremote.textentry;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class SenderMultitap extends KeySender<SenderMultitap.Command> implements
		TextEntry {
		private static final String LOG = SenderMultitap.class.getSimpleName();


	// RC code 10 (PREVIOUS_PROGRAM) is used as the BACK button
   private static final int RC_60_PREVIOUS_PROGRAM = 10;

	/**
	 * Loads one keymap file into a DOM, then collects the sequence strings of the chosen language
	 * in document order, so a list index later serves as the command number.
	 */
	private static class Keymappings {
		public final List<String> keyMappings;
		private Document dom;

		public Keymappings() {
			keyMappings  = new ArrayList<String>();
		}

		/**
		 * Any type other than "2k9" selects the 2k10 resource. Parse and read errors are logged
		 * rather than thrown, and the stream is closed whether parsing succeeded or not.
		 */
		public void parseXmlFile(String tvType,Resources resources) {
		// get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		InputStream in = null;

		try {

			// Using factory get an instance of document builder
			DocumentBuilder db = dbf.newDocumentBuilder();

			// parse using builder to get DOM representation of the XML file

			if ( tvType.equals("2k9")) in = resources.openRawResource(R.raw.tv2k9);
			else in = resources.openRawResource(R.raw.tv2k10);
			dom = db.parse(in);

		} catch (ParserConfigurationException pce) {
			TLog.w(LOG,"ParserConfigurationException:"+pce.getMessage());
		} catch (SAXException se) {
			TLog.w(LOG,"SAXException:"+se.getMessage());
		} catch (IOException ioe) {
			TLog.w(LOG,"IOException:"+ioe.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					TLog.w(LOG,"IOException:"+e.getMessage());
				}
			}
		}
	}

	/**
	 * Must run after parseXmlFile, since it reads the parsed dom; it gathers language elements at
	 * any depth under the root.
	 */
	public void parseDocument(String language) {
		// get the root element
		Element docEle = dom.getDocumentElement();
		docEle.normalize();

		// get the language nodes
		NodeList nl = docEle.getElementsByTagName("language");

		getLanguage(nl,language);
	}

	/**
	 * Appends the sequences of every language element whose id equals the requested code; an empty
	 * list or no match leaves keyMappings unchanged.
	 */
	private void getLanguage(NodeList nl, String language) {
		String sequence;
		if (nl != null && nl.getLength() > 0) {

			for (int i = 0; i < nl.getLength(); i++) {

				Element el = (Element) nl.item(i);

				if ( el.getAttribute("id").equals(language)) {
				NodeList sequenceList = el.getElementsByTagName("sequence");
				if (sequenceList != null && sequenceList.getLength() > 0) {
					for (int jj=0;jj< sequenceList.getLength();jj++) {
						Element sequenceElement = (Element) sequenceList.item(jj);
						// Only the first child node is read, which holds the element's text.
						sequence =  sequenceElement.getChildNodes().item(0).getNodeValue();
						TLog.i(LOG,"mapping " + keyMappings.size() + " " + sequence);
						keyMappings.add(sequence);
					}
				}
			}
		}
	  } else  return;
	}
	}

	/**
	 * One queued send: command is the key number, repeat the position within its sequence, and
	 * endChar chooses how sendCommand delivers it, with zero meaning a plain command.
	 */
	public static class Command {
		public int command;
		public int repeat;
		public int endChar;

		public Command(final int command, final int repeat, final int endChar) {
			super();
			this.command = command;
			this.repeat = repeat;
			this.endChar = endChar;
		}
	}

	String modelName;
	String language = null;
	private final VirtualRemoteService service;

	/**
	 * Replaced in the constructor by the list that Keymappings builds.
	 */
	private List<String> keyMappings = new ArrayList<String>();


	public SenderMultitap(final String modelName, final VirtualRemoteService service,Context textEntryContext) {
		super("SenderMultitap", 5);

		this.modelName = modelName;
		this.service = service;

		Keymappings kmaps = new Keymappings();

		// Three-letter ISO code of the device locale, matched against language ids in the 2k10
		// file; the 2k9 file is always read with "eng".
		language = Locale.getDefault().getISO3Language();

		if ("2k9".equalsIgnoreCase(modelName)) {
			kmaps.parseXmlFile("2k9",textEntryContext.getResources());
			kmaps.parseDocument("eng");
		} else {
			TLog.i(LOG, "parsing 2k10 " +language);
		  kmaps.parseXmlFile("2k10",textEntryContext.getResources());
			kmaps.parseDocument(language);
		}

		keyMappings = kmaps.keyMappings;
	}

	@Override
	public void sendBackCode() {
		// End value 0 makes sendCommand issue code 10 as a plain command instead of a text send.
		final Command command = new Command(RC_60_PREVIOUS_PROGRAM, 0, 0);
		sendMessage(command);
	}
	@Override
	public void sendChar(final int ch) {
		Command command;
		int index = -1;
		int rcCommand = -1;
		TLog.e(LOG,"sendChar: " + ch + " " + ch);
		// Set to 88 for 2k9 models and 92 otherwise, so a character send is never zero and always
		// goes out as text.
		int endChar = 0;
		if ("2k9".equalsIgnoreCase(modelName)) {
			endChar = 88;
		} else {
			endChar = 92;
		}
		// The first sequence containing the character wins. Example: with mappings ["abc2",
		// "def3"] and ch 'e', list position 1 contains it at index 1, giving Command(1, 1, 92) for
		// a non-2k9 model.
		for (int i = 0; i < keyMappings.size(); i++) {
			String s = keyMappings.get(i);
			TLog.d(LOG,"CG =="+keyMappings.get(i));
			index = s.indexOf(ch);
			if (index != -1) {
				rcCommand = i;
				break;
			}
		}
		TLog.d(LOG,"CG Char=" + String.valueOf(ch) + " Index=" + index + "rcCommand="+rcCommand);
		// A character found in no sequence sends nothing.
		if (index != -1) {
			command = new Command(rcCommand, index, endChar);
			try {
				sendMessage(command);
			} catch (Exception e) {
				TLog.e(LOG,"Exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Runs on the sender thread; with no service the command is dropped.
	 */
	@Override
	protected void sendCommand(final Command command) {
		if(service != null) {
			if(command.endChar == 0) {
				service.sendCommand(command.command, modelName);
			} else {
				service.sendText(command.command, command.repeat,
						command.endChar);
			}
		}
	}
}
