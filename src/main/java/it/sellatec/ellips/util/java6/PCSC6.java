/*
 * Uses javax.smartcardio to find PC/SC readers, read a card's ATR and exchange APDUs with the
 * card. The constructor lists the readers. getATR, waitCardIntoReader and getAllATR all go through
 * readAtrFromReader, which connects to a card and records it and its reader as current. connect,
 * sendAPDU and disconnect then act on that card, in that order. On Mac OS with a Java version
 * string at or above "1.7", presence checks are replaced by a sleep and a direct connect.
 */
package it.sellatec.ellips.util.java6;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class PCSC6 {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private TerminalFactory terminalFactory = null;
	/**
	 * Every slot argument indexes this list, and readerNames keeps the same order.
	 */
	private List terminals = null;
	private String[] readerNames = null;
	private int lastReaderSlot = 0;
	/**
	 * Set together with currentTerminal by each successful ATR read, so a later read replaces
	 * both; basicChannel is set only by connect.
	 */
	private Card currentCard = null;
	private CardChannel basicChannel = null;
	private CardTerminal currentTerminal = null;

	/**
	 * Keep this unchanged between connect and disconnect, since each reads it to begin or end
	 * exclusive access.
	 */
	public boolean exclusive = true;

	private String osName = null;
	private String javaVersion = null;

	public PCSC6() throws Exception {
		try {
			terminalFactory = TerminalFactory.getDefault();
			terminals = terminalFactory.terminals().list();

			// With no readers the constructor throws a CardException with an empty message, so
			// every instance has at least one reader, and osName and javaVersion are set.
			if (terminals == null || terminals.isEmpty() || terminals.size() == 0) {
				readerNames = null;
				logDebug("No reader found.");
				throw new CardException("");
			}

			readerNames = new String[terminals.size()];
			logDebug("Found " + terminals.size() + " readers.");

			for (int i = 0; i < terminals.size(); i++) {
				CardTerminal ct = (CardTerminal) terminals.get(i);
				readerNames[i] = ct.getName().trim();
				logDebug("Found reader: " + readerNames[i] + " - n. " + i);
			}

			osName = System.getProperty("os.name");
			javaVersion = System.getProperty("java.version");

		} catch (Exception e) {
			logException(e);
			throw e;
		}
	}

	/**
	 * Checks each reader once without waiting (timeout -1) and collects every ATR found as
	 * lowercase hex. Returns null only when there are no readers. Each hit also replaces the
	 * current card, so afterwards the last reader holding a card is current.
	 */
	public List<String> getAllATR() {
		if (terminals == null || terminals.isEmpty()) {
			logDebug("No reader found.");
			return null;
		}

		byte[] atr;
		List tmpAtr = new ArrayList();

		for (int i = 0; i < terminals.size(); i++) {
			atr = readAtrFromReader(i, -1L);

			if (atr != null && atr.length > 0) {
				String atrForList = ATR.toHexString(atr).toLowerCase();
				tmpAtr.add(atrForList);
			}

		}

		return tmpAtr;
	}

	public String[] getPcscReaders() {
		return readerNames;
	}

	public int getLastSlotWithCardPresent() {
		return lastReaderSlot;
	}

	/**
	 * Returns true when there is no current terminal or on any exception. Otherwise it waits up to
	 * 500 for removal, but only if a card is present. On Mac OS it instead sleeps a second,
	 * reconnects and returns false if an ATR can still be read.
	 */
	public boolean waitCardRemoveFromReader() {
		if (currentTerminal == null) {
			return true;
		}

		try {
			boolean res = true;
			// Lexical comparison: "1.8.0_202" and "11.0.2" both compare >= "1.7", but "1.6.0_45"
			// does not.
			if ((osName.toLowerCase().startsWith("mac os")) && (javaVersion.compareTo("1.7") >= 0)) {
				logDebug("mac os and java version " + javaVersion);
				Thread.sleep(1000L);
				byte[] atr = null;
				Card card = currentTerminal.connect("*");

				if (((atr = readAtr(card)) != null) && (atr.length > 0))
					return false;
				else {
					return true;
				}

			}

			if (currentTerminal.isCardPresent()) {
				res = currentTerminal.waitForCardAbsent(500);
			}
			return res;
		} catch (Exception e) {
			logException(e);
		}
		return true;
	}

	public byte[] getATR() {
		return waitCardIntoReader(-1, -1L);
	}

	/**
	 * slot -1 scans readers from index 0 and returns the first non-empty ATR; any other slot reads
	 * only that reader. Timeout -1 checks presence at once, while a value >= 0 goes to
	 * waitForCardPresent, where 0 waits without limit. A slot past the last reader gives null, and
	 * so does any other negative slot, which fails inside readAtrFromReader.
	 */
	public byte[] waitCardIntoReader(int slot, long timeout) {
		try {
			if ((terminals == null) || (terminals.isEmpty()) || (terminals.size() == 0) || (slot >= terminals.size())) {
				logDebug("No reader found.");
				return null;
			}
			byte[] atr = null;
			if (slot == -1) {
				for (int i = 0; i < terminals.size(); i++) {
					atr = readAtrFromReader(i, timeout);
					if ((atr != null) && (atr.length > 0)) {
						return atr;
					}
				}
				return null;
			} else
				atr = readAtrFromReader(slot, timeout);
			return atr;
		} catch (Exception e) {
			logException(e);
		}
		return null;
	}

	/**
	 * A non-empty ATR makes this reader's slot, card and terminal current. Any exception, such as
	 * a bad index or a failed connect, is logged and gives null.
	 */
	private byte[] readAtrFromReader(int i, long timeout) {
		try {
			logDebug("getting ATR of card in reader n. " + i + " ...");

			CardTerminal ct = (CardTerminal) terminals.get(i);

			boolean found = false;
			// On this path a card is assumed present; if none is there, connect throws and the
			// method returns null.
			if ((osName.toLowerCase().startsWith("mac os")) && (javaVersion.compareTo("1.7") >= 0)) {
				logDebug("mac os and java version " + javaVersion);
				if (timeout > 0L)
					Thread.sleep(timeout);
				found = true;
			} else {
				found = timeout >= 0L ? ct.waitForCardPresent(timeout) : ct.isCardPresent();
			}

			if (!found) {
				logDebug("card not present in reader " + ct.getName().trim());
				return null;
			}

			Card card = ct.connect("*");
			byte[] atr = null;

			if (((atr = readAtr(card)) != null) && (atr.length > 0)) {
				logDebug("atr: " + byteArrayToHexString(atr));
				logDebug("reader n. " + i);
				logDebug("reader name: " + ct.getName().trim());

				lastReaderSlot = i;
				currentCard = card;
				currentTerminal = ct;
			} else {
				logDebug("no atr from card in reader " + ct.getName().trim());
			}

			return atr;
		} catch (Exception e) {
			logException(e);
		}
		return null;
	}

	private byte[] readAtr(Card card) throws Exception {
		if (card == null) {
			logDebug("Card is null");
			return null;
		}

		javax.smartcardio.ATR atr = card.getATR();
		if (atr == null) {
			logDebug("ATR is null");
			return null;
		}

		byte[] result = atr.getBytes();
		if ((result == null) || (result.length <= 0)) {
			logDebug("no atr bytes");
		} else {
			logDebug("atr successfully detected");
		}

		return result;
	}

	/**
	 * Needs a prior successful ATR read, and sets up the channel that sendAPDU needs.
	 */
	public void connect() throws Exception {
		if (currentCard == null) {
			throw new Exception("No card inserted.");
		}

		logDebug("APDU communication - exclusive is " + exclusive);

		basicChannel = currentCard.getBasicChannel();
		if (exclusive) {
			currentCard.beginExclusive();
			logDebug("APDU communication is exclusive ");
		}
	}

	/**
	 * The bytes must parse as a CommandAPDU; the result is the whole response, with the two status
	 * bytes last.
	 */
	public byte[] sendAPDU(byte[] apdu) throws Exception {
		byte[] res = null;
		ResponseAPDU r = basicChannel.transmit(new CommandAPDU(apdu));
		res = r.getBytes();
		return res;
	}

	/**
	 * Disconnects without resetting the card; a CardException is only logged, and currentCard
	 * stays set.
	 */
	public void disconnect() {
		if (currentCard == null) {
			return;
		}

		try {
			if (exclusive)
				currentCard.endExclusive();
			currentCard.disconnect(false);
		} catch (CardException e) {
			logException(e);
		}
	}

	/**
	 * Takes two hex digits per byte: "0A1f" gives {0x0A, 0x1F}, "ff" gives -1. An odd trailing
	 * digit is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = ((byte) v);
		}
		return b;
	}

	/**
	 * Masking to 0..255 and padding values below 16 turns {0x0A, (byte) 0xFF} into "0AFF".
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	private static void logDebug(String msg) {
		logger.debug("[PCSC6] {}", msg);
	}

	private static void logException(Exception e) {
		logger.debug(e.getMessage(), e);
	}

}
