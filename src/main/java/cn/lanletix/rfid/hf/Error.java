package cn.lanletix.rfid.hf;

/**
 * The error code of one command's reply, as CardManager.handleData sets it: -1 bad framing, -2
 * nonzero status, -3 length larger than the frame, 0 fine. Until a reply sets it, it holds -1, so
 * a command that got no reply at all does not report success.
 */
public class Error {

	private int errorCode = -1;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
