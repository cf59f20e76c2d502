/*
 * Contract for ISO15693 tags: find a UID, select it, then read and write blocks.
 */
package cn.lanletix.rfid.hf;

public interface ISO15693Interface {

	public byte[] find15693CardUid();

	public boolean select15693Card(byte[] uid);

	public byte[] read15693(int startBlock, int blocks);

	public boolean write15693(int startBlock, byte[] data);
}
