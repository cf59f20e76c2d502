/*
 * An Android screen with eight buttons that exercise the shared HfReader. Each click makes one
 * reader call, and any returned byte array is shown as a toast. The 14443A buttons keep a UID
 * between clicks for the key check, and the 15693 buttons keep their own UID for select. The
 * reader is closed when the activity is destroyed.
 */
package cn.lanletix.rfid.hf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.lanletix.hf.R;

import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements View.OnClickListener {

	private HfReader reader;
	private Button buttonFindcard, buttonAuth, buttonRead, buttonWrite,
			button15693Find, buttonSelect, button15693read, button15693write;
	public InputStream is;
	public OutputStream os;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// getInstance opens the serial port on first use, and later calls reuse that reader until
		// close clears it.
		reader = HfReader.getInstance();
		init();
	}

	private void init() {
		buttonFindcard = findViewById(R.id.buttonFindCard);
		buttonFindcard.setOnClickListener(this);
		buttonAuth = findViewById(R.id.buttonAuth);
		buttonAuth.setOnClickListener(this);
		buttonRead = findViewById(R.id.buttonRead);
		buttonRead.setOnClickListener(this);
		buttonWrite = findViewById(R.id.buttonWrite);
		buttonWrite.setOnClickListener(this);
		button15693Find = findViewById(R.id.buttonFind15693);
		button15693Find.setOnClickListener(this);
		buttonSelect = findViewById(R.id.buttonSelect);
		buttonSelect.setOnClickListener(this);
		button15693read = findViewById(R.id.button15693read);
		button15693read.setOnClickListener(this);
		button15693write = findViewById(R.id.button15693write);
		button15693write.setOnClickListener(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

		// close calls psam_poweroff, closes the port and clears the shared instance, so a later
		// getInstance opens it again.
		if (reader != null) {
			reader.close();

		}
		super.onDestroy();
	}

	/**
	 * Both fields are kept between clicks. uid is filled by the find-card button and sent by the
	 * auth button; uid15693 is filled by the 15693 find button and sent by select.
	 */
	byte[] uid = null;
	byte[] uid15693 = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonFindCard:
			// This button stores the findIDcard payload as uid, which the auth button then sends.
			uid = reader.findIDcard();
			if (uid != null)
				Toast.makeText(this, Utils.Bytes2HexString(uid, uid.length), Toast.LENGTH_SHORT).show();
			break;
		case R.id.buttonAuth:
			byte[] key = Utils.HexString2Bytes("FFFFFFFFFFFF");
			if (uid != null) {
				// Mode 0 sends key type 0x60 with sector 10 and six 0xFF key bytes. The toast
				// shows the error code, where 0 means success.
				int auth = reader.auth14443aCard(0, 10, key, uid);
				Toast.makeText(this, auth+"", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.buttonRead:
			byte[] data = reader.read14443aCard(10);  //此处要根据实际的卡扇区选择
			if (data != null)
				Toast.makeText(this, Utils.Bytes2HexString(data, data.length), Toast.LENGTH_SHORT).show();
			break;
		case R.id.buttonWrite:
			// Sends 16 bytes, the block size write14443aCard packs, and ignores the result code.
			reader.write14443aCard(10, Utils.HexString2Bytes("00000000000000000000000000000011")); //此处要根据实际的卡扇区选择
			break;
		case R.id.buttonFind15693:
			uid15693 = reader.find15693CardUid();
			if (uid15693 != null)
				Toast.makeText(this, Utils.Bytes2HexString(uid15693, uid15693.length), Toast.LENGTH_SHORT).show();
			break;
		case R.id.buttonSelect:
			if (uid15693 != null)
				reader.select15693Card(uid15693);
			break;
		case R.id.button15693read:
			// Reads one block, starting at block 0.
			byte[] data15693 = reader.read15693(0, 1);
			if (data15693 != null)
				Toast.makeText(this, Utils.Bytes2HexString(data15693, data15693.length), Toast.LENGTH_SHORT).show();
			break;
		case R.id.button15693write:
			byte[] dataWrite = Utils.HexString2Bytes("00000001");
			// Writes four bytes at block 0, and the result is ignored.
			reader.write15693(0, dataWrite);
			break;

		default:
			break;
		}
	}

}
