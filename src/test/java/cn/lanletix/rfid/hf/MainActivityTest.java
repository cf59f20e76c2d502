/*
 * Runs MainActivity under Robolectric against a live pty: each test starts socat, points the
 * serialport.device property at the app's end, and reads and writes the module's end itself. A
 * test queues the module's reply with reply before clicking, because the port is set so reads
 * return at once with what is waiting. It then takes the command the app sent with sent, compares
 * it with a frame built by command or frame, and checks the toast or the stored UID. Tests that
 * use HfReader directly close it afterwards.
 */
package cn.lanletix.rfid.hf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import cn.lanletix.hf.R;

/**
 * The app's jobs as its users run them: the serial port is one end of a socat pty pair, and the
 * test plays the HF module on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final byte[] CARD = { 0x11, 0x22, 0x33, 0x44 };
	private static final byte[] TAG = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0 };

	private Process socat;
	private FileInputStream moduleIn;
	private FileOutputStream moduleOut;
	private ActivityController<MainActivity> controller;

	@Before
	public void startModule() throws Exception {
		// Old links are deleted first, so the wait below only ends once this test's socat has made
		// both.
		File dir = new File("target/pty");
		dir.mkdirs();
		File app = new File(dir, "app"), module = new File(dir, "module");
		app.delete();
		module.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link="
				+ module).start();
		// Polls up to 100 times at 20 ms, about two seconds, for both links to appear.
		for (int i = 0; i < 100 && !(app.exists() && module.exists()); i++)
			Thread.sleep(20);
		moduleIn = new FileInputStream(module);
		moduleOut = new FileOutputStream(module);
		// Set before start, so the activity's serial port opens the app end of this pair.
		System.setProperty("serialport.device", app.getPath());
	}

	@After
	public void stopModule() throws IOException {
		// The activity goes first so it releases the reader while the pty still exists.
		if (controller != null)
			controller.destroy();
		moduleIn.close();
		moduleOut.close();
		socat.destroy();
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** A reply frame: START, length, status 00 00, payload, XOR, END. */
	private void reply(int... payload) throws IOException {
		// The payload lands after two zero entries, which become the status bytes 00 00; an empty
		// payload gives a status-only reply.
		int[] body = new int[payload.length + 2];
		System.arraycopy(payload, 0, body, 2, payload.length);
		moduleOut.write(command(body));
	}

	/** What the app sent since the last call. */
	private byte[] sent() throws Exception {
		// Waits up to 40 times 25 ms, about a second, then takes whatever one read returns; when
		// nothing came it returns an empty array, which the tests use to show no command was sent.
		for (int i = 0; i < 40 && moduleIn.available() == 0; i++)
			Thread.sleep(25);
		byte[] buf = new byte[1024];
		int len = moduleIn.available() > 0 ? moduleIn.read(buf) : 0;
		return Arrays.copyOf(buf, len);
	}

	private static byte[] frame(int... b) {
		byte[] f = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			f[i] = (byte) b[i];
		return f;
	}

	/** A command frame: START, length, the command bytes, their XOR, END. */
	private static byte[] command(int... body) {
		byte[] f = new byte[body.length + 5];
		f[2] = (byte) body.length;
		f[0] = 2;
		for (int i = 0; i < body.length; i++)
			f[f.length - 2] ^= f[3 + i] = (byte) body[i];
		f[f.length - 1] = 3;
		return f;
	}

	private void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private void findCard(MainActivity activity) throws Exception {
		reply(0x11, 0x22, 0x33, 0x44);
		click(activity, R.id.buttonFindCard);
		// Drains the find command so the next sent call returns only the command under test.
		sent();
	}

	private void findTag(MainActivity activity) throws Exception {
		reply(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 0xE0);
		click(activity, R.id.buttonFind15693);
		// Same draining as findCard; the eleven-byte reply payload ends in the eight bytes of TAG.
		sent();
	}

	@Test
	public void opensTheScreenWithItsButtonsMenuAndReader() throws Exception {
		MainActivity activity = start();
		int[] ids = { R.id.buttonFindCard, R.id.buttonAuth, R.id.buttonRead, R.id.buttonWrite,
				R.id.buttonFind15693, R.id.buttonSelect, R.id.button15693read,
				R.id.button15693write };
		for (int id : ids)
			assertTrue(((Button) activity.findViewById(id)).getText().length() > 0);
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		reply(0x56, 0x31);
		// getVersion gives back the reply's payload without its status bytes.
		assertArrayEquals(frame(0x56, 0x31), HfReader.getInstance().getVersion());
	}

	@Test
	public void buttonsShowNothingWhenThePortCannotOpen() {
		// A path with no device makes opening fail; the clicks must then neither throw nor show a
		// toast.
		System.setProperty("serialport.device", "target/pty/missing");
		MainActivity activity = start();
		click(activity, R.id.buttonFindCard);
		click(activity, R.id.buttonFind15693);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findCardShowsAndKeepsTheIdCard() throws Exception {
		MainActivity activity = start();
		// This reply's payload is the four UID bytes alone, unlike the leading 0x1A and length
		// byte that find14443aCardUid expects below.
		reply(0x11, 0x22, 0x33, 0x44);
		click(activity, R.id.buttonFindCard);
		// A literal frame of length 2 whose check byte is 0xC3 ^ 0x04 = 0xC7.
		assertArrayEquals(frame(2, 0, 2, 0xC3, 4, 0xC7, 3), sent());
		assertEquals("11223344", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(CARD, activity.uid);
	}

	@Test
	public void authSendsKeyAndUidAndShowsTheCode() throws Exception {
		MainActivity activity = start();
		findCard(activity);
		// A status-only reply, so the toast shows error code 0.
		reply();
		click(activity, R.id.buttonAuth);
		assertArrayEquals(command(0xC2, 2, 0x60, 10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x11,
				0x22, 0x33, 0x44), sent());
		assertEquals("0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authBeforeFindCardSendsNothing() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.buttonAuth);
		// sent waits its full second here and finds nothing.
		assertEquals(0, sent().length);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readShowsBlockTen() throws Exception {
		MainActivity activity = start();
		reply(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0xFF);
		click(activity, R.id.buttonRead);
		assertArrayEquals(command(0xC2, 3, 10), sent());
		// Sixteen payload bytes, shown as uppercase hex with no separators.
		assertEquals("000102030405060708090A0B0C0D0EFF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writeSendsBlockTen() throws Exception {
		MainActivity activity = start();
		reply();
		click(activity, R.id.buttonWrite);
		// The 10 is followed by sixteen data bytes, the last one 0x11.
		assertArrayEquals(command(0xC2, 4, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0x11), sent());
	}

	@Test
	public void find15693ShowsTheTagUid() throws Exception {
		MainActivity activity = start();
		reply(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 0xE0);
		click(activity, R.id.buttonFind15693);
		assertArrayEquals(command(0xC5, 0, 0x26, 0), sent());
		// Only the last eight of the eleven payload bytes are shown, and the same eight are kept
		// in uid15693.
		assertEquals("01020304050607E0", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(TAG, activity.uid15693);
	}

	@Test
	public void selectSendsTheTagUid() throws Exception {
		MainActivity activity = start();
		findTag(activity);
		reply();
		click(activity, R.id.buttonSelect);
		// The tag UID found by findTag follows the 0x22 byte.
		assertArrayEquals(command(0xC5, 1, 0x22, 1, 2, 3, 4, 5, 6, 7, 0xE0), sent());
	}

	@Test
	public void read15693ShowsBlockZero() throws Exception {
		MainActivity activity = start();
		findTag(activity);
		reply(0, 0, 0xDE, 0xAD, 0xBE, 0xEF);
		click(activity, R.id.button15693read);
		assertArrayEquals(command(0xC5, 2, 0x22, 1, 2, 3, 4, 5, 6, 7, 0xE0, 0, 1), sent());
		// The first two payload bytes are dropped; only DE AD BE EF is shown.
		assertEquals("DEADBEEF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void write15693SendsBlockZero() throws Exception {
		MainActivity activity = start();
		findTag(activity);
		reply();
		click(activity, R.id.button15693write);
		assertArrayEquals(command(0xC5, 3, 0x22, 1, 2, 3, 4, 5, 6, 7, 0xE0, 0, 1, 0, 0, 0,
				1), sent());
	}

	@Test
	public void closingTheScreenReleasesTheReader() throws Exception {
		start();
		HfReader old = HfReader.getInstance();
		// Destroying the activity must release the singleton, so the next getInstance builds a new
		// reader, which still reaches the module over the same pty.
		controller.destroy();
		controller = null;
		HfReader reopened = HfReader.getInstance();
		assertNotSame(old, reopened);
		reply(0x56);
		assertArrayEquals(frame(0x56), reopened.getVersion());
		reopened.close();
	}

	@Test
	public void getVersionReturnsThePayload() throws Exception {
		HfReader reader = HfReader.getInstance();
		try {
			reply(0x56, 0x31);
			assertArrayEquals(frame(0x56, 0x31), reader.getVersion());
			// The check byte is 0x31 ^ 0x11 = 0x20.
			assertArrayEquals(frame(2, 0, 2, 0x31, 0x11, 0x20, 3), sent());
		} finally {
			// Closed in finally so the reader is released even when an assertion fails, before
			// stopModule tears down the pty.
			reader.close();
		}
	}

	@Test
	public void find14443aCardUidReturnsTheUid() throws Exception {
		HfReader reader = HfReader.getInstance();
		try {
			// Here the payload carries 0x1A and the UID length 4 before the four UID bytes.
			reply(0x1A, 4, 0x11, 0x22, 0x33, 0x44);
			assertArrayEquals(CARD, reader.find14443aCardUid());
			// Two zero bytes follow 0x32 0x24, and the check byte is 0x32 ^ 0x24 = 0x16.
			assertArrayEquals(frame(2, 0, 4, 0x32, 0x24, 0, 0, 0x16, 3), sent());
		} finally {
			reader.close();
		}
	}
}
