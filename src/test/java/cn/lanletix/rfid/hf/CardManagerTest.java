/*
 * Drives CardManager against canned reply frames read from byte arrays, with every byte it sends
 * collected in one output buffer, to pin down how error codes, UID lengths and payload sizes
 * decide each call's result. A frame here is START 2, a zero byte, the length, two status bytes
 * and any payload, a check byte, then END 3.
 */
package cn.lanletix.rfid.hf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

/**
 * The frame rules that the jobs rest on, with the module's replies in memory.
 */
public class CardManagerTest {

	private static final byte[] UID = { 0x11, 0x22, 0x33, 0x44 };
	private static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };

	/**
	 * JUnit makes a new instance for each test, so this buffer starts empty in every test and the
	 * final check in read15693AndWrite15693SendNothingBeforeATagWasFound counts from zero.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private CardManager replying(int... reply) {
		return new CardManager(new ByteArrayInputStream(bytes(reply)), sent);
	}

	private static byte[] bytes(int... b) {
		byte[] bytes = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			bytes[i] = (byte) b[i];
		return bytes;
	}

	/** Finds a tag, then gives the reply to the next command. */
	private CardManager tagFoundThenReplying(int... reply) {
		// The two streams are read one after the other, so find15693CardUid consumes the first
		// frame, whose length 13 is two status bytes plus an eleven-byte payload, and the command
		// under test reads the second.
		CardManager manager = new CardManager(new SequenceInputStream(new ByteArrayInputStream(
				bytes(2, 0, 13, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 3)),
				new ByteArrayInputStream(bytes(reply))), sent);
		manager.find15693CardUid();
		return manager;
	}

	@Test
	public void authReturnsTheReplysErrorCode() {
		// The cases, in order: the frame ends in 0 instead of END 3 (-1), the status is 00 01
		// (-2), and the declared length 9 exceeds the bytes that follow (-3).
		assertEquals(-1, replying(2, 0, 2, 0, 0, 0, 0).auth14443aCard(0, 10, KEY, UID));
		assertEquals(-2, replying(2, 0, 2, 0, 1, 1, 3).auth14443aCard(0, 10, KEY, UID));
		assertEquals(-3, replying(2, 0, 9, 0, 0, 0, 3).auth14443aCard(0, 10, KEY, UID));
		// With no reply at all the error code keeps its starting value, so the call must not
		// report 0.
		assertNotEquals(0, replying().auth14443aCard(0, 10, KEY, UID));
	}

	@Test
	public void find14443aCardUidChecksTypeAndUidLength() {
		// The first payload byte here is 0x1B instead of the 0x1A the later cases use, and that
		// alone gives null.
		assertNull(replying(2, 0, 8, 0, 0, 0x1B, 4, 0x11, 0x22, 0x33, 0x44, 0, 3)
				.find14443aCardUid());
		// A UID length of 5 with four UID bytes present gives null, and so does 0x80, which is
		// -128 as a byte.
		assertNull(replying(2, 0, 8, 0, 0, 0x1A, 5, 0x11, 0x22, 0x33, 0x44, 0, 3)
				.find14443aCardUid());
		assertNull(replying(2, 0, 8, 0, 0, 0x1A, 0x80, 0x11, 0x22, 0x33, 0x44, 0, 3)
				.find14443aCardUid());
		// A length of 3 takes just three UID bytes and leaves 0x44 behind.
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 },
				replying(2, 0, 8, 0, 0, 0x1A, 3, 0x11, 0x22, 0x33, 0x44, 0, 3)
						.find14443aCardUid());
	}

	@Test
	public void find15693CardUidTakesOnlyAnElevenBytePayload() {
		// Declared lengths 12 and 14 sit either side of the 13 that tagFoundThenReplying uses, and
		// both give null.
		assertNull(replying(2, 0, 12, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 3)
				.find15693CardUid());
		assertNull(replying(2, 0, 14, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 3)
				.find15693CardUid());
	}

	@Test
	public void write15693SucceedsOnlyOnAStatusOnlyReply() {
		// In order: one byte after the status, a nonzero status, and a status-only reply; only the
		// last succeeds.
		assertFalse(tagFoundThenReplying(2, 0, 3, 0, 0, 9, 9, 3).write15693(0, bytes(0, 0, 0, 1)));
		assertFalse(tagFoundThenReplying(2, 0, 2, 0, 1, 1, 3).write15693(0, bytes(0, 0, 0, 1)));
		assertTrue(tagFoundThenReplying(2, 0, 2, 0, 0, 0, 3).write15693(0, bytes(0, 0, 0, 1)));
	}

	@Test
	public void read15693AndWrite15693SendNothingBeforeATagWasFound() {
		CardManager manager = replying(2, 0, 6, 0, 0, 0, 0, 1, 2, 3, 4, 0, 3);
		assertNull(manager.read15693(0, 1));
		assertFalse(manager.write15693(0, bytes(0, 0, 0, 1)));
		// Nothing written shows both calls returned before sending, since no tag UID had been
		// found.
		assertEquals(0, sent.size());
	}
}
