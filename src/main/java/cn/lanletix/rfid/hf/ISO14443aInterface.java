/*
 * Contract for ISO14443A cards: find a UID, check a sector key, then read or write blocks.
 */
package cn.lanletix.rfid.hf;

/**
 * NFC接口
 *
 */
public interface ISO14443aInterface {
	public byte[] find14443aCardUid();

	public int auth14443aCard(int mode, int sectorAddr, byte[] pwd, byte[] uid);

	public byte[] read14443aCard(int blockAddr);

	public int write14443aCard(int blockAddr, byte[] data);
}
