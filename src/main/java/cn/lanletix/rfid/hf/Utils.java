package cn.lanletix.rfid.hf;

/**
 * 十六进制字符串与字节数组的转换
 */
public class Utils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * The first size bytes as hex, two uppercase digits a byte, no separators.
	 */
	public static String Bytes2HexString(byte[] b, int size) {
		StringBuilder sb = new StringBuilder(size * 2);
		for (int i = 0; i < size; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]);
			sb.append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Two hex digits a byte, for example "FFFFFFFFFFFF" gives a 6-byte key.
	 */
	public static byte[] HexString2Bytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
