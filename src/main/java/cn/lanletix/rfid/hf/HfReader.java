package cn.lanletix.rfid.hf;

import com.example.uartdemo2.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 封装了高频读卡的操作，包括NFC - 14443A、ISO15693 和 电子证件卡 - 14443B 读卡
 *
 */
public class HfReader implements ISO14443aInterface, ISO15693Interface {

	/**
	 * The reader is fixed to serial port 14 at 115200 baud.
	 */
	private SerialPort serialport;
	private int port = 14;
	private int baudrate = 115200;
	private InputStream ins;
	private OutputStream ous;
	private CardManager cardManager;
	private static HfReader reader;

	/**
	 * This powers the module, then waits 100 ms before taking the streams and another 100 ms
	 * before draining up to 10 stale bytes. Any exception is printed and leaves cardManager null.
	 * After that, every delegating method answers as if the module had not replied.
	 */
	private HfReader() {
		try {
			serialport = new SerialPort(port, baudrate, 0);
			serialport.psam_poweron();
			Thread.sleep(100);
			ins = serialport.getInputStream();
			ous = serialport.getOutputStream();
			Thread.sleep(100);
			// 接收数据前先清除一次串口中残留的数据
			byte[] temp = new byte[10];
			ins.read(temp);
			cardManager = new CardManager(ins, ous);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取读卡器对象的实例，每次调用都返回同一个实例对象
	 */
	public static HfReader getInstance() {
		// This is not synchronized, so the first call must come from one thread.
		if (reader == null)
			reader = new HfReader();
		return reader;

	}

	/**
	 * 获取模块版本
	 * 
	 * @return
	 */
	public byte[] getVersion() {
		return cardManager == null ? null : cardManager.getVersion();
	}

	/**
	 * 查询射频感应区是否存在 ISO14443A Type卡
	 * 
	 * @return 返回卡序列号
	 */
	@Override
	public byte[] find14443aCardUid() {
		return cardManager == null ? null : cardManager.find14443aCardUid();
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
		return cardManager == null ? -1 : cardManager.auth14443aCard(mode, sectorAddr, pwd, uid);
	}

	/**
	 * 读14443a卡 使用方法： 找卡->验证密码->读写(注意这里只有在找卡，验证密码之后才能正常读写)
	 * 
	 * @param addr
	 *            分区的绝对块地址
	 * @return 返回块内容
	 */
	@Override 
	public byte[] read14443aCard(int addr) {
		return cardManager == null ? null : cardManager.read14443aCard(addr);
	}

	/**
	 * 写14443A卡 使用方法： 找卡->验证密码->读写
	 * 
	 * @param addr
	 *            分区的绝对块地址
	 * @param data
	 *            16 字节
	 * @return 0 表示成功，其他表示失败
	 */
	@Override 
	public int write14443aCard(int addr, byte[] data) {
		return cardManager == null ? -1 : cardManager.write14443aCard(addr, data);
	}

	/**
	 * 读取B类证件卡
	 * 
	 * @return
	 */
	public byte[] findIDcard() {
		return cardManager == null ? null : cardManager.findIDcard();
	}

	/**
	 * 释放资源
	 */
	public void close() {
		// Order: close the streams, power off, close the port, then clear the singleton. After
		// this, getInstance opens the port again.
		if (cardManager != null)
			try {
				cardManager.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (serialport != null) {
			serialport.psam_poweroff();
			serialport.close(port);
		}
			
		if (reader != null)
			reader = null;
		serialport = null;
	}

	/**
	 * 找寻ISO15693卡(有可能找不到，所以如果成功时，在调用select等函数没有返回成功，可能需要重新找卡)
	 * 
	 * @return
	 */
	@Override
	public byte[] find15693CardUid() {
		return cardManager == null ? null : cardManager.find15693CardUid();
	}

	/**
	 * 选择标签
	 * 
	 * @param uid
	 * @return
	 */

	@Override
	public boolean select15693Card(byte[] uid) {
		return cardManager != null && cardManager.select15693Card(uid);
	}

	/**
	 * 读取15693标签
	 * 
	 * @param startBlock
	 * @param blocks
	 *            : 要读取的块数，目前操作的标签一个块是4个字节
	 * @return
	 */
	@Override 
	public byte[] read15693(int startBlock, int blocks) {
		// The time taken can reach about 1.2 s, because the call reads twice.
		return cardManager == null ? null : cardManager.read15693(startBlock, blocks);
	}

	@Override
	/**
	 * 往15693卡里写数据
	 * 
	 * @param startBlock
	 *            ：写数据的起始块号
	 * @param data
	 *            : 写入的数据，这里的长度需要是4的倍数。
	 */
	public boolean write15693(int startBlock, byte[] data) {
		return cardManager != null && cardManager.write15693(startBlock, data);
	}
}
