/*
 * Drives a card reader module over a pair of byte streams. It covers an ISO14443A card find, key
 * check, block read and write, an ISO15693 find, select, read and write, a version query and an ID
 * card query. Each operation builds a frame of START, a two-byte big-endian length, the command
 * bytes, an XOR checksum from getCRC and END. It writes the frame with sendCmd, polls for one
 * reply with read, and unpacks it with handleData into a payload and an error code. The UID found
 * by find15693CardUid is kept in uid15693 and reused by read15693 and write15693, so those two
 * send nothing until a find has succeeded.
 */
package cn.lanletix.rfid.hf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardManager implements ISO14443aInterface, ISO15693Interface {

	private InputStream in;
	private OutputStream os;

	/**
	 * Every command begins with START and ends with END, and handleData rejects any reply that
	 * does not.
	 */
	private final byte START = 0x02;
	private final byte END = 0x03;

	public CardManager(InputStream in, OutputStream os) {
		this.in = in;
		this.os = os;
	}

	/**
	 * An IOException is printed and swallowed, so callers still go on to read() as if the frame
	 * had gone out.
	 */
	private void sendCmd(byte[] cmd) {
		try {
			os.write(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取模块版本
	 * 
	 * @return
	 */
	public byte[] getVersion() {
		// The checksum byte is precomputed: '1' (0x31) XOR 0x11 gives 0x20, the space character.
		byte[] cmd = new byte[] { START, 0, 2, '1', 0x11, ' ', END };
		sendCmd(cmd);
		byte[] recv = read();
		byte[] data = null;
		Error error = new Error();
		if (recv != null)
			data = handleData(recv, error);
		return data;
	}

	/**
	 * 查询射频感应区是否存在 ISO14443A Type卡
	 * 
	 * @return 返回卡片UID，如果无卡返回null
	 */
	@Override 
	public byte[] find14443aCardUid() {
		// Length 4 covers '2', '$', 0 and 0, whose XOR is 0x16, the precomputed checksum.
		byte[] cmd = new byte[] { START, 0, 4, '2', '$', 0, 0, 0x16, END };
		byte[] recv = null;
		byte[] data;
		byte[] uid = null;
		Error error = new Error();
		sendCmd(cmd);
		recv = read();
		if (recv != null) {
			data = handleData(recv, error);
			// 数据合法性检查
			if (data != null && error.getErrorCode() == 0 && data.length > 3
					&& (data[0] == 0x1A)) {
				// The payload is the tag 0x1A, the UID length, then the UID bytes. For payload 1A
				// 04 A1 B2 C3 D4, uidLen is 4 and the UID is A1 B2 C3 D4.
				int uidLen = data[1];
				// 如果这里条件不成立表示传入的数据不完整
				if (uidLen >= 0 && uidLen <= data.length - 2) {
					uid = new byte[uidLen];
					System.arraycopy(data, 2, uid, 0, uidLen);
				}
			}
		}
		return uid;
	}

	/**
	 * 验证密码
	 * 
	 * @param mode
	 *            0 :type A 1:type B
	 * @param sectorAddr
	 * @param pwd
	 * @param uid
	 * @return
	 */
	@Override
	public int auth14443aCard(int mode, int sectorAddr, byte[] pwd, byte[] uid) {

		// The frame is 3 header bytes, 4 bytes for 0xC2, 0x02, key type and sector, 6 key bytes,
		// the UID, then checksum and END. With a 4-byte UID, cmdLen is 19 and the length field is
		// 14. pwd is expected to be 6 bytes, and uid must not be null.
		int cmdLen = 3 + 6 + 4 + uid.length + 2;
		byte[] cmd = new byte[cmdLen];
		byte[] recv = null;
		Error error = new Error();
		cmd[0] = START;
		cmd[1] = 0;
		cmd[2] = (byte) (cmdLen - 5);
		cmd[3] = (byte) 0xC2;
		cmd[4] = 0x02;
		if (mode == 0)
			cmd[5] = 0x60; // type A
		else
			cmd[5] = 0x61; // type B
		cmd[6] = (byte) sectorAddr;
		System.arraycopy(pwd, 0, cmd, 7, pwd.length); // 密钥
		System.arraycopy(uid, 0, cmd, 13, uid.length); // uid

		cmd[cmdLen - 2] = getCRC(cmd);
		cmd[cmdLen - 1] = END;

		sendCmd(cmd);
		recv = read();
		if (recv != null)
			handleData(recv, error);

		// Returns 0 on success or -1, -2 or -3 from handleData; with no reply at all, it returns
		// whatever a fresh Error holds.
		return error.getErrorCode();
	}

	/**
	 * 读14443a卡
	 * 
	 * @param blockAddr
	 * @return 返回读到的卡内容，如果读取失败则返回空
	 */
	@Override 
	public byte[] read14443aCard(int blockAddr) {
		byte[] recv = null;
		byte[] data = null;
		Error error = new Error();
		// The 0 before END is a placeholder that getCRC overwrites.
		byte[] cmd = new byte[] { START, 0, 3, (byte) 0xC2, 0x03, (byte) blockAddr, 0,
				END };
		cmd[cmd.length - 2] = getCRC(cmd);
		sendCmd(cmd);
		recv = read();
		if (recv != null)
			data = handleData(recv, error);
		return data;
	}

	/**
	 * 写14443a卡
	 * 
	 * @param blockAddr
	 *            加密分区地址
	 * @param data
	 *            写入的数据
	 * @return 返回执行结果，返回 0 表示执行成功
	 */
	@Override 
	public int write14443aCard(int blockAddr, byte[] data) {
		byte[] recv = null;
		// A fixed 24-byte frame whose length 19 covers 0xC2, 0x04, the block and 16 data bytes.
		// data longer than 16 bytes makes arraycopy throw, and shorter data leaves zero padding.
		byte[] cmd = new byte[3 + 3 + 16 + 2];
		Error error = new Error();
		cmd[0] = START;
		cmd[1] = 0;
		cmd[2] = 19;
		cmd[3] = (byte) 0xC2;
		cmd[4] = 0x04;
		cmd[5] = (byte) blockAddr;
		System.arraycopy(data, 0, cmd, 6, data.length);
		cmd[cmd.length - 2] = getCRC(cmd);
		cmd[cmd.length - 1] = END;
		sendCmd(cmd);
		recv = read();
		if (recv != null)
			handleData(recv, error);
		return error.getErrorCode();
	}

	/**
	 * 读数据
	 * 
	 * @return
	 */
	private byte[] read() {
		byte[] data = null;
		int timeOut = 0;
		byte[] tmpBuf = new byte[1024];
		int len = 0;
		try {
			// Polls up to 20 times at 30 ms, about 600 ms, until more than 3 bytes are waiting.
			// read is then called even if nothing arrived, and one read of up to 1024 bytes is
			// taken as the whole reply.
			for (timeOut = 0; timeOut < 20; timeOut++) {
				len = in.available();
				if (len > 3) // 此判断是为了有数据时 再调用read读数据 不然返回 -1
					break;
				Thread.sleep(30);
			}
			len = in.read(tmpBuf);
			// A reply of 3 bytes or fewer gives null, which every caller treats as no reply.
			if (len > 3) {
				data = new byte[len];
				System.arraycopy(tmpBuf, 0, data, 0, len);
			}
			return data;
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Sets -1 for bad delimiters or a frame under 5 bytes, -2 for a nonzero status in bytes 3 and
	 * 4, and -3 for a declared length under 2 or longer than what was received. Otherwise it sets
	 * 0 and returns the dataLen - 2 bytes after the status. For example, 02 00 04 00 00 AA BB cs
	 * 03 gives dataLen 4 and payload AA BB.
	 */
	private byte[] handleData(byte[] data, Error error) {
		byte[] payload = null;
		// 数据合法性检查
		if (data.length < 5 || data[0] != START || data[data.length - 1] != END) {
			error.setErrorCode(-1);
			return null;
		}
		// 检查data[1][2]时，不需要检查crc,这句只检查外层字节 长度字节检查
		int dataLen = (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
		// 判断返回的执行结果是否有错
		if (data[3] != 0 || data[4] != 0) {
			error.setErrorCode(-2); // 执行失败
			return null;
		}

		if (dataLen < 2 || dataLen - 2 > data.length - 5) {
			error.setErrorCode(-3);
			return null;
		}
		error.setErrorCode(0);
		payload = new byte[dataLen - 2];
		System.arraycopy(data, 5, payload, 0, payload.length);
		return payload;
	}

	/**
	 * XORs the bytes from index 3 up to the checksum slot, so START and the length bytes are left
	 * out. It also stores the result in that slot itself, so the callers' assignment writes the
	 * same value again.
	 */
	private byte getCRC(byte[] data) {
		byte crc = 0;
		int i = 0;
		for (i = 3; i < data.length - 2; i++) {
			crc ^= data[i];
		}
		data[data.length - 2] = crc;
		return crc;
	}

	/**
	 * Set by every find15693CardUid call, to null when no tag is found; select15693Card does not
	 * change it.
	 */
	private byte[] uid15693;

	/**
	 * ISO15693 找寻天线场内所有卡(有可能找不到，所以如果成功时，在调用select等函数没有返回成功，可能需要重新找卡)
	 */
	@Override
	public byte[] find15693CardUid() {
		byte[] recv = null;
		// C5, 00, 26 and 00 XOR to 0xE3, the precomputed checksum.
		byte[] cmd = new byte[] { START, 0, 4, (byte) 0xC5, 0x00, 0x26, 0x00,
				(byte) 0xE3, END };
		byte[] data, uid = null;
		Error error = new Error();
		sendCmd(cmd);
		recv = read();
		if (recv != null) {
			data = handleData(recv, error);
			// Only an 11-byte payload is accepted, and its bytes 3 to 10 are the 8-byte UID.
			if (data != null && data.length == 11) {
				uid = new byte[8];
				System.arraycopy(data, 3, uid, 0, uid.length);
			}
		}
		uid15693 = uid;
		return uid;
	}

	/**
	 * 选择标签
	 * 
	 * @param uid
	 * @return
	 */
	@Override 
	public boolean select15693Card(byte[] uid) {
		boolean flag = false;
		int length = 3 + 3 + uid.length + 2;
		byte[] cmd = new byte[length];
		byte[] recv = null;
		cmd[0] = START;
		cmd[1] = 0;
		// Length 11 is 0xC5, 0x01 and 0x22 plus 8 UID bytes, so uid is expected to be 8 bytes
		// long.
		cmd[2] = 11;
		cmd[3] = (byte) 0xC5;
		cmd[4] = 0x01;
		cmd[5] = 0x22;
		System.arraycopy(uid, 0, cmd, 6, uid.length);
		cmd[length - 2] = getCRC(cmd);
		cmd[length - 1] = END;
		sendCmd(cmd);
		Error error = new Error();
		recv = read();
		if (recv != null) {
			handleData(recv, error);
			if (error.getErrorCode() == 0)
				flag = true;
		}
		return flag;
	}

	/**
	 * 读数据
	 * 
	 * @param startBlock
	 * @param blocks
	 * @return
	 */
	@Override 
	public byte[] read15693(int startBlock, int blocks) {
		byte[] data = null;
		if (uid15693 != null) {
			byte[] cmd = new byte[3 + 3 + uid15693.length + 1 + 1 + 2]; // 长度为18
			byte[] recv = null;
			cmd[0] = START;
			cmd[1] = 0;
			// Length 13 covers 0xC5, 0x02, 0x22, 8 UID bytes, the start block and the block count.
			cmd[2] = 13;
			cmd[3] = (byte) 0xC5;
			cmd[4] = 0x02;
			cmd[5] = 0x22;
			System.arraycopy(uid15693, 0, cmd, 6, 8);
			cmd[14] = (byte) startBlock;
			cmd[15] = (byte) blocks;
			cmd[16] = getCRC(cmd);
			cmd[17] = END;
			Error error = new Error();
			byte[] temp = null;
			sendCmd(cmd);
			recv = read();
			if (recv != null && (temp = handleData(recv, error)) != null
					&& error.getErrorCode() == 0 && temp.length >= 6) {
				// The first 2 payload bytes are dropped, and at least 4 remain.
				data = new byte[temp.length - 2];
				System.arraycopy(temp, 2, data, 0, temp.length - 2);
			}
		}
		// Runs even when no command was sent, waiting up to the poll limit, and its result is
		// discarded.
		read();
		return data;
	}

	/**
	 * 写数据
	 * 
	 * @param startBlock
	 * @param data
	 * @return
	 */
	@Override
	public boolean write15693(int startBlock, byte[] data) {
		boolean writeFlag = false;
		if (data != null && uid15693 != null) {
			// For 4 bytes of data the frame is 22 bytes and the length field is 17. The length is
			// cast to a byte, so data must stay at most 242 bytes.
			byte[] cmd = new byte[3 + 3 + 8 + 1 + data.length + 1 + 2];
			byte[] recv = null;
			cmd[0] = START;
			cmd[1] = 0;
			cmd[2] = (byte) (3 + 8 + 1 + data.length + 1);
			cmd[3] = (byte) 0xC5;
			cmd[4] = 0x03;
			cmd[5] = 0x22;
			System.arraycopy(uid15693, 0, cmd, 6, 8);
			cmd[14] = (byte) startBlock;
			cmd[15] = 0x01;
			System.arraycopy(data, 0, cmd, 16, data.length);
			cmd[16 + data.length] = getCRC(cmd);
			cmd[17 + data.length] = END;
			sendCmd(cmd);
			recv = read();
			// & binds tighter than &&, so the byte checks run only on a non-null reply, which
			// always has at least 4 bytes. Success means exactly 7 bytes with length field 2 and
			// status 00 00, that is, status only.
			if (recv != null && recv.length == 7 & recv[1] == 0x00
					& recv[2] == 0x02 & recv[3] == 0 & recv[4] == 0)
				writeFlag = true;
		}
		return writeFlag;
	}

	/**
	 * 读取ID证件卡
	 * 
	 * @return 卡内容，读取失败则返回null
	 */
	public byte[] findIDcard() {
		byte[] cmd = new byte[] { START, 0, 2, (byte) 0xC3, 4, (byte) 0xC7,
				END };
		byte[] recv = null;
		byte[] data;
		Error error = new Error();

		sendCmd(cmd);
		recv = read();
		if (recv != null) {
			data = handleData(recv, error);
			if (data != null) {

				// The whole payload is returned unchanged.
				return data;

			}
		}
		return null;
	}

	public void close() throws IOException {
		if (in != null)
			in.close();
		if (os != null)
			os.close();
	}

}
