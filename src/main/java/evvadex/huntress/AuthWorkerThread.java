/*
 * Runs a background polling thread that builds authentication, profile-list and news packets, then
 * turns the replies into status codes that the UI side polls. Each outgoing packet is laid out in
 * a byte buffer. It is passed to ByteUtil.encryptInto with four fresh random bytes, followed by
 * those bytes and a checksum, and encoded at two chars per byte. Callers queue work by filling
 * pendingRequest or pendingSerial under requestLock and setting state or resultState to 3. run()
 * picks that up every 200 ms, sets it to 1 while working and leaves a result code. Decoded results
 * (codes, serial, profiles, newsData) are handed to readers under dataLock.
 */
package evvadex.huntress;

import evvadex.engine.ByteUtil;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AuthWorkerThread extends Thread {
	private int stateCode;
	/**
	 * Request state machine: 0 idle, 3 queued, 1 running, and any other value is a result (2
	 * failure, 10, 12, 13, 20, 21) that getStatus hands out once before returning to 0.
	 */
	private AtomicInteger state = new AtomicInteger(0);
	
	/**
	 * Static buffers shared by every instance; sendRequest takes sendLock while encodeSend fills
	 * them.
	 */
	private static byte[] sendBuffer = new byte[2732];
	private static byte[] randomBytes = new byte[4];
	private static char[] encodedChars = new char[5364];
	private static Lock sendLock = new ReentrantLock();
	
	public float progress;
	public boolean sendFinished;
	
	/**
	 * Builds the packet: int 80, an 18-byte app id field, length-prefixed appId (≤64 bytes) and
	 * serial (≤256), serialCode, pack with a short length (≤1500), command, uptime seconds, device
	 * id (≤31), a trailing 2, then key and checksum. Worst case is 1891 payload bytes plus 8, i.e.
	 * 1899 bytes and 3798 chars, which fit the 2732 and 5364 buffers. Returns the char count
	 * written to encodedChars.
	 */
	public static int encodeSend(int command, String appId, String serial, int serialCode, String pack) {
		int offset = 0;
		offset += ByteUtil.writeInt(80, sendBuffer, offset);
		// App ids shorter than 18 chars leave the rest of the field zero.
		for(int i = 0; i < 18; i++) sendBuffer[offset + i] = 0;
		
		for(int i = 0; i < Game.appId.length(); i++) sendBuffer[offset + i] = ByteUtil.encodeChar(Game.appId.charAt(i));
		offset += 18;
		
		byte[] bytes = appId.getBytes();
		int j = bytes.length;
		if(j > 64) j = 64;
		sendBuffer[offset++] = (byte)j;
		for(int i = 0; i < j; i++) sendBuffer[offset + i] = bytes[i];
		offset += j;
		
		bytes = serial.getBytes();
		j = bytes.length;
		if(j > 256) j = 256;
		sendBuffer[offset++] = (byte)j;
		for(int i = 0; i < j; i++) sendBuffer[offset + i] = bytes[i];
		offset += j;
		
		offset += ByteUtil.writeInt(serialCode, sendBuffer, offset);
		
		bytes = pack.getBytes();
		j = bytes.length;
		if(j > 1500) j = 1500;
		offset += ByteUtil.writeShort(j, sendBuffer, offset);
		for(int i = 0; i < j; i++) sendBuffer[offset + i] = bytes[i];
		offset += j;
		
		offset += ByteUtil.writeInt(command, sendBuffer, offset);
		// Seconds since boot, truncated to an int.
		offset += ByteUtil.writeInt((int)((SystemClock.elapsedRealtime() / 1000) & 0xFFFFFFFF), sendBuffer, offset);
		
		bytes = ByteUtil.deviceId().getBytes();
		j = bytes.length;
		if(j > 31) j = 31;
		sendBuffer[offset++] = (byte)j;
		for(int i = 0; i < j; i++)sendBuffer[offset + i] = bytes[i];
		offset += j;
		sendBuffer[offset++] = 2;
		
		// payload is followed by the random key and a checksum
		ByteUtil.fillRandom(randomBytes);
		ByteUtil.encryptInto(sendBuffer, randomBytes, offset);
		
		// The key is appended only after encryptInto has run over the first offset bytes; the
		// checksum then covers payload plus key.
		for(int i = 0; i < 4; i++) sendBuffer[offset + i] = randomBytes[i];
		offset += 4;
		offset += ByteUtil.writeInt(ByteUtil.computeChecksum(sendBuffer, offset), sendBuffer, offset);
		
		ByteUtil.encodeBytes(sendBuffer, encodedChars, offset);
		
		// Two chars per byte, so the result counts chars: 1899 bytes give 3798.
		offset = 2 * offset;
		
		return offset;
	}
	
	public int getStateCode()
	{
		return this.stateCode;
	}
	
	public AuthWorkerThread()
	{	
		this.requestLock = new ReentrantLock();
		this.dataLock = new ReentrantLock();
		
		this.serial = "";
		this.profiles = null;
		// After a command 2 reply, codes[0] holds an int and codes[1..16] the 16 returned bytes.
		this.codes = new int[101];
		
		this.pendingRequest = new Request();
		
		// newsData[0] is the reply code of a 91 reply; newsData[1..554] is the payload of a 90
		// reply.
		this.newsData = new byte[555];
		this.stateCode = 0;
		
		this.resultState = new AtomicInteger(0);
		this.pendingSerial = "";
		this.pendingType = 0;
	}
	
	public int getNewsCode()
	{
		this.dataLock.lock();
		try{
			return (int)this.newsData[0];
		}finally{
			this.dataLock.unlock();
		}
	}
	
	public int getResultState()
	{
		return this.resultState.get();
	}
	
	/**
	 * Work item for run(): type 2 uploads a profile, 3 fetches the profile list, 24 fetches news.
	 */
	public static class Request
	{
		public DataHolder.SaveDataProfile profile;
		public String text;
		public int type;
		public int number;
		public byte first;
		public byte second;
		
		public Request() {
			this.profile = null;
			this.text = "";
			
			this.type = 2;
			this.number = 0;
			this.first = 0;
			this.second = 0;
		}
	}
	
	private byte[] sendPacket = new byte[2700];
	private byte[] nonce = new byte[4];
	private char[] encodedBuffer = new char[5300];
	private boolean failed = false;
	private byte[] checksum = new byte[4];
	private byte[] newsPacket = new byte[18];
	private Lock requestLock;
	private Request pendingRequest;
	
	private DataHolder.SaveDataProfile[] profiles;
	private String serial;
	
	private int[] codes;
	private Lock dataLock;
	private byte[] newsData;
	private AtomicInteger resultState;
	
	public String pendingSerial;
	public int pendingType;
	private boolean sendDone;
	
	public String getSerial() {
		this.dataLock.lock();
		try {
			return this.serial;
		} finally {
			this.dataLock.unlock();
		}
	}
	
	/**
	 * Reports 1 while a request is queued, and 0 when idle. A result is returned once and state is
	 * reset to 0 so new work can be queued. Example: state 12 returns 12 and the next call returns
	 * 0.
	 */
	public int getStatus() {
		if(this.state.get() == 3) {
			this.stateCode = 1;
			return 1;
		}
		if(state.get() == 0) {
			this.stateCode = 0;
			return 0;
		}
		int st = this.state.get();
		if(st == 1 || st == 3) {
			this.stateCode = st;
			return st;
		}
		this.state.set(0);
		this.stateCode = st;
		return st;
	}
	
	/**
	 * Encodes the pending serial under requestLock, then decodes the reply from encodedBuffer.
	 * Reply 90 copies 554 bytes into newsData[1..] and gives resultState 90. Reply 91 stores its
	 * code in newsData[0] and gives 91. A short reply, bad checksum or other code gives 2.
	 */
	public void handlePendingRequest() {
		int length = 0;
		this.requestLock.lock();
		try {
			length = this.queueSerial(pendingSerial, pendingType);
		} finally {
			this.requestLock.unlock();
		}
		if(length == 0) return;
		
		new String(this.encodedBuffer, 0, length);
		// ByteUtil.decodeLength yields the reply length in chars; under 16 there is no room for
		// the 8-char key and 8-char checksum.
		int encodedLength = ByteUtil.decodeLength(this.encodedBuffer, length);
		
		boolean failed = true;
		boolean success = false;
		
		int pos = 0;
		byte commandCode = 0;
		
		// Cleared before every attempt, so a failed or 90 reply leaves the code byte at 0.
		for(int j = 0; j < 555; j++) this.newsData[j] = 0;
		
		if(encodedLength >= 16) {
			if(this.decodeResponse(this.encodedBuffer, encodedLength, this.sendPacket, this.nonce) != -1)
			{
				commandCode = this.sendPacket[0];
				if(commandCode == 90 || commandCode == 91) {
					failed = false;
					success = true;
					this.dataLock.lock();
					try {
						pos = 1;
						if(commandCode == 90) {
							for(int i = 0; i < 554; i++) this.newsData[i + 1] = this.sendPacket[pos++];
							ByteUtil.wipeKeys();
						} else {
							// Only the low byte of the int is kept.
							this.newsData[0] = (byte)ByteUtil.readInt(this.sendPacket, pos);
							success = false;
						}
					} finally {
						this.dataLock.unlock();
					}
				}
			}
		}
		if(failed) {
			this.resultState.set(2);
		} else {
			if(success) {
				this.resultState.set(90);
			} else {
				this.resultState.set(91);
			}
		}
	}
	
	/**
	 * Acts on Game.loaderThread's result. 2 continues startup if a network is available, and
	 * otherwise shows a message. 90 continues only when the news code is 0, which a 90 reply
	 * always leaves, since it writes only bytes 1..554. 91 maps codes 0 to 6 to a prompt or a
	 * fatal message. The result is reset afterwards.
	 */
	public void showResultMessage() {
		int rs = Game.loaderThread.getResultState();
		if(rs != 2) {
			if(rs != 90) {
				if(rs == 91) {
					if(Game.loaderThread.getNewsCode() == 1) ByteUtil.showDialog(Strings.get("please.enter.your.serial.without.spaces"), "AAAAAAAAAAAAAAAA");
					if(Game.loaderThread.getNewsCode() == 2) ByteUtil.showFatalError(Strings.get("serial.is.not.valid.application.will.now.exit"));
					if(Game.loaderThread.getNewsCode() == 3) ByteUtil.showFatalError(Strings.get("serial.is.already.in.use.application.will.now.exit"));
					if(Game.loaderThread.getNewsCode() == 4) ByteUtil.showFatalError(Strings.get("serial.is.intended.for.another.app.application.will.now.exit"));
					if(Game.loaderThread.getNewsCode() == 5) ByteUtil.showFatalError(Strings.get("unknown.serial.application.will.now.exit"));
					if(Game.loaderThread.getNewsCode() == 6) ByteUtil.showFatalError(Strings.get("serial.is.not.valid.anymore.application.will.now.exit"));
					if(Game.loaderThread.getNewsCode() == 0) ByteUtil.showFatalError(Strings.get("unknown.error.application.will.now.exit"));
				}
			} else {
				if(Game.loaderThread.getNewsCode() == 0) {
					if(ByteUtil.isNetworkAvailable()) Game.gameActivity.continueStartup();
					else {
						ByteUtil.showFatalError(Strings.get("wrong.data.error.application.will.now.exit"));
					}
				} else {
					ByteUtil.showFatalError(Strings.get("unknown.error.application.will.now.exit"));
				}
			}
		} else {
			if(ByteUtil.isNetworkAvailable()) Game.gameActivity.continueStartup();
			else ByteUtil.showMessage(Strings.get("check.your.network.settings.connection.required.for.initial.authentication.application.will.now.exit"), true);
		}
		Game.loaderThread.resetResultState();
	}
	
	/**
	 * Leaves a queued (3) or running (1) exchange untouched.
	 */
	public void resetResultState() {
		int st = this.resultState.get();
		if(st == 1 || st == 3) return;
		
		this.resultState.set(0);
	}
	@Override
	public void run() {
		while(true) {
			if(!Game.engineRunning)
				break;
			
			try {
				Thread.sleep(200);
			} catch(InterruptedException e) {
				break;
			}
			
			if(this.state.get() == 3) {
				// Set to 1 before the work runs, so getStatus keeps reporting busy and
				// queueProfileLoad/queueNewsRequest, which need state 0, refuse new work.
				this.state.set(1);
				if(this.pendingRequest.type == 24) {
					this.handleNewsRequest(this.pendingRequest);
				} else {
					this.executeRequest(this.pendingRequest);
				}
			}
			if(this.resultState.get() == 3) {
				this.resultState.set(1);
				this.handlePendingRequest();
			}
		}
	}
	
	/**
	 * Posts encodedChars off the calling thread and raises sendDone for the polling loop in
	 * sendRequest.
	 */
	private class SendRequestTask extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			int len = params[0];
			ByteUtil.postChars(encodedChars, len);
			sendDone = true;
			return 0;
		}
	}
	
	/**
	 * Blocks the caller, polling every 100 ms, until the task has posted; returns at once when
	 * encodeSend produced nothing.
	 */
	public void sendRequest(int command, String appId, String serial, int serialCode, String pack) {
		int encLen = 0;
		sendLock.lock();
		try {
			encLen = encodeSend(command, appId, serial, serialCode, pack);
		} finally {
			sendLock.unlock();
		}
		
		if(encLen == 0)
			return;
		
		sendDone = false;
		new SendRequestTask().execute(encLen);
		while(true) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {}
			if(sendDone)
				break;
		}
		sendDone = false;
	}
	
	/**
	 * The last 4 bytes are a checksum of everything before them, and the 4 before that are the key
	 * applied by copyInto. Returns the payload length, e.g. a 30-byte reply gives 22, or -1 on
	 * mismatch.
	 */
	private int verifyChecksum(byte[] data) {
		int actualLength = data.length;
		int controlChecksum = ByteUtil.readInt(data, actualLength - 4);
		int actualValue = ByteUtil.computeChecksum(data, actualLength - 4);
		
		if(controlChecksum != actualValue) return -1;
		
		for(int i = 0; i < 4; i++)
			this.checksum[i] = data[(actualLength - 8) + i];
		ByteUtil.copyInto(data, this.checksum, actualLength - 8);
		return actualLength - 8;
	}
	
	/**
	 * Copies at most 554 bytes, fewer if bs is shorter, and returns the count.
	 */
	public int copyNewsData(byte[] bs) {
		int written = 0;
		this.dataLock.lock();
		try {
			int maxBytes = this.newsData.length - 1;
			if(maxBytes > bs.length) maxBytes = bs.length;
			
			for(written = 0; written < maxBytes; written++) 
				bs[written] = this.newsData[written + 1];
		} finally {
			this.dataLock.unlock();
		}
		return written;
	}
	
	/**
	 * Sends 18 bytes: 24, number, second then first, key, checksum. A null reply gives state 2, an
	 * empty one 21, a bad checksum 2. Otherwise the reply is stored and state becomes 20.
	 */
	private void handleNewsRequest(Request rq) {
		byte[] enc = null;
		int pos = 0;
		pos += ByteUtil.writeInt(24, this.newsPacket, pos);
		pos += ByteUtil.writeInt(rq.number, this.newsPacket, pos);
		this.newsPacket[pos++] = rq.second;
		this.newsPacket[pos++] = rq.first;
	
		// The checksum field doubles as the key buffer here.
		ByteUtil.fillRandom(this.checksum);
		ByteUtil.encryptInto(this.newsPacket, this.checksum, pos);
		for(int i = 0; i < 4; i++) 
			this.newsPacket[pos + i] = this.checksum[i];
		pos += 4;
		pos += ByteUtil.writeInt(ByteUtil.computeChecksum(this.newsPacket, pos), this.newsPacket, pos);
		
		enc = ByteUtil.exchange(this.newsPacket, 0, pos);
		if(enc == null) {
			this.state.set(2);
			Game.showToast("News system: some error");
			return;
		}
		if(enc.length == 0) {
			this.state.set(21);
			Game.showToast(Strings.get("news.system.nothing.new"));
			return;
		}
		
		int start = this.verifyChecksum(enc);
		if(start <= -1) {
			this.state.set(2);
			return;
		}
		
		ByteUtil.encryptInto(ByteUtil.copyRange(enc, 0, enc.length - 8), enc, enc.length - 8);
		// Saves payload plus key, dropping the trailing 4-byte checksum; the int at offset 1 goes
		// to news_code.dat.
		ByteUtil.saveFile("news.dat", enc, enc.length - 4);
		ByteUtil.saveInt(ByteUtil.readInt(enc, 1), "news_code.dat");
		this.state.set(20);
	}
	
	/**
	 * Refused unless idle; queues a type 3 request keyed by Game.appId.
	 */
	public boolean queueProfileLoad() {
		if(this.state.get() != 0) return false;
		this.requestLock.lock();
		try {
			this.pendingRequest.text = Game.appId;
			this.pendingRequest.type = 3;
			this.pendingRequest.profile = null;
		} finally {
			this.requestLock.unlock();
		}
		this.state.set(3);
		this.stateCode = 1;
		
		return true;
					
	}
	/**
	 * Packet: int 90, 16 app id bytes, 16 serial bytes, commandCode, key, checksum: 48 bytes, so
	 * 96 chars are returned.
	 */
	public int queueSerial(String serial, int commandCode) {
		int pos = 0;
		pos += ByteUtil.writeInt(90, this.sendPacket, pos);
		for(int i = 0; i < 18; i++) this.sendPacket[pos + i] = 0;
		
		for(int i = 0; i < Game.appId.length(); i++)this.sendPacket[pos + i] = ByteUtil.encodeChar(Game.appId.charAt(i));
		// Only 16 of the 18 zeroed bytes belong to the id; the serial starts at offset 20.
		pos += 16;
		
		// an empty serial is sent as 16 spaces
		if(serial != null && !serial.equals("")){	
			for(int i = 0; i < serial.length(); i++)this.sendPacket[pos + i] = ByteUtil.toNameByte(serial.charAt(i));
		} else {
			for(int i = 0; i < 16; i++)this.sendPacket[pos + i] = 32;
		}
		pos += 16;
		
		pos += ByteUtil.writeInt(commandCode, this.sendPacket, pos);
		
		
		ByteUtil.fillRandom(this.nonce);
		ByteUtil.encryptInto(this.sendPacket, this.nonce, pos);
		for(int i = 0; i < 4; i++)this.sendPacket[pos + i] = this.nonce[i];
		pos += 4;
		pos += ByteUtil.writeInt(ByteUtil.computeChecksum(this.sendPacket, pos), this.sendPacket, pos);
		
		ByteUtil.encodeBytes(this.sendPacket, this.encodedBuffer, pos);
		
		return 2 * pos;
	}
	
	/**
	 * Runs the exchange on the calling thread instead of waiting for run().
	 */
	public void submitSerial(String newSerial) {
		this.queueSerialRequest(newSerial);
		this.handlePendingRequest();
	}
	
	public void queueSerialRequest(String newSerial) {
		// Ignored while a previous serial result has not been reset.
		if(this.resultState.get() != 0) return;
		this.requestLock.lock();
		try {
			this.pendingSerial = newSerial;
			this.pendingType = 2;
		} finally {
			this.requestLock.unlock();
		}
		this.resultState.set(3);
	}
	
	/**
	 * Type 2: reply 2 fills codes and gives state 10; reply 5 reads a length byte and that many
	 * 2-byte chars into serial and gives 13. Anything else gives 2 and clears codes[0..2] and
	 * serial. Type 3: reply 3 reads a count at offset 1 and profiles from offset 5 and gives 12;
	 * failure gives 2 with profiles null.
	 */
	public void executeRequest(Request request) {
		int len = 0;
		this.failed = false;
		
		if(request.type == 2) {
			this.requestLock.lock();
			try {
				len = this.encodeProfile(2, request.profile, request.text);
			} finally {
				this.requestLock.unlock();
			}
			
			if(len == 0) return;
			
			int encodedLength = ByteUtil.decodeLength(this.encodedBuffer, len);
			boolean success = false;
			if(encodedLength < 16) {
				this.failed = true;
			} else {
				if(this.decodeResponse(this.encodedBuffer, encodedLength, this.sendPacket, this.nonce) == -1) {
					this.failed = true;
				} else {
					byte cm = this.sendPacket[0];
					if(cm == 2 || cm == 5) {
						this.dataLock.lock();
						try {
							int pos = 1;
							if(cm == 2) {
								for(int i = 0; i < 16; i++) this.codes[i+1] = this.sendPacket[pos++];
								this.codes[0] = ByteUtil.readInt(this.sendPacket, pos);
								success = true;
							} else {
								int nameLength = this.sendPacket[1];
								pos = 2;
								for(int i = 0; i < nameLength; i++)	{
									// encodedBuffer is reused here as scratch space for the
									// serial's chars.
									this.encodedBuffer[i] = ByteUtil.readChar(this.sendPacket, pos);
									pos += 2;
								}
								this.serial = new String(this.encodedBuffer, 0, nameLength);
								success = false;
							}
						} finally {
							this.dataLock.unlock();
						}
					} else {
						this.failed = true;
					}
				}
			}
			
			if(this.failed) {
				for(int i = 0; i < 3; i++) this.codes[i] = 0;
				this.serial = "";
				this.state.set(2);
			} else {
				if(success) {
					this.state.set(10);
				} else {
					this.state.set(13);
				}
			}
		}
		if(request.type == 3) {
			this.requestLock.lock();
			try {
				len = this.encodeProfile(3, null, request.text);
			} finally {
				this.requestLock.unlock();
			}
			if(len == 0) return;
			
			int encodedLength = ByteUtil.decodeLength(this.encodedBuffer, len);
			if(encodedLength < 16) this.failed = true;
			else {
				this.profiles = null;
				this.failed = false;
				
				if(this.decodeResponse(this.encodedBuffer, encodedLength, this.sendPacket, this.nonce) == -1)
				{
					this.failed = true;
				} else {
					if(this.sendPacket[0] != 3) {
						this.failed = true;
					} else {
						int count = ByteUtil.readInt(this.sendPacket, 1);
						int pos = 5;
						// Caps count at the bytes left in the buffer: with 2700 bytes, at most
						// 2695.
						if(count < 0 || count > this.sendPacket.length - pos) {
							this.failed = true;
						} else {
							this.dataLock.lock();
							try {
								this.profiles = new DataHolder.SaveDataProfile[count];
								for(int i = 0; i < count; i++) this.profiles[i] = null;
								
								for(int i = 0; i < count; i++) {
									DataHolder.SaveDataProfile nextProfile = new DataHolder.SaveDataProfile();
									if(!Game.saveData.readProfile(nextProfile, this.sendPacket, pos)) {
										// A profile that fails to parse ends the loop, leaving it
										// and later entries null.
										break;
									}
									this.profiles[i] = nextProfile;
									pos += Game.saveData.serializedSize(nextProfile);
								}
							} finally {
								this.dataLock.unlock();
							}
						}
					}
				}
			}
			if(this.failed) {
				this.profiles = null;
				this.state.set(2);
			} else {
				this.state.set(12);
			}
		}
	}
	
	public int getRequestType() {
		return this.pendingRequest.type;
	}
	
	/**
	 * Refused unless idle; p1 and p2 end up in the packet in reverse order.
	 */
	public boolean queueNewsRequest(int code, byte p1, byte p2) {
		if(this.state.get() != 0) return false;
		this.requestLock.lock();
		try {
			this.pendingRequest.type = 24;
			this.pendingRequest.number = code;
			this.pendingRequest.first = p1;
			this.pendingRequest.second = p2;
		} finally {
			this.requestLock.unlock();
		}
		
		this.state.set(3);
		this.stateCode = 1;
		return true;
	}
	
	/**
	 * Command 2 writes int 2 and the serialized profile, whose first byte is its name length. The
	 * key starts at 4 + serializedSize. Command 3 writes int 3 and 16 text bytes: 28 bytes, 56
	 * chars. Any other command returns 0, which callers treat as nothing to send.
	 */
	public int encodeProfile(int commandCode, DataHolder.SaveDataProfile profile, String text) {
		int pos = 0;
		int encodedLength = 0;
		
		if(commandCode == 2) {
			pos += ByteUtil.writeInt(commandCode, this.sendPacket, pos);
			Game.saveData.writeProfile(profile, this.sendPacket, pos);
			
			byte nameLength = this.sendPacket[pos + 0];
			byte[] nameBytes = new byte[nameLength * 2];
			for(int i = 0; i < nameLength * 2; i++) nameBytes[i] = this.sendPacket[pos + 1 + i];
			
			pos = 4 + Game.saveData.serializedSize(profile);
			ByteUtil.fillRandom(this.nonce);
			ByteUtil.encryptInto(this.sendPacket, this.nonce, pos);
			for(int i = 0; i < 4; i++) this.sendPacket[pos + i] = this.nonce[i];
			pos += 4;
			
			pos += ByteUtil.writeInt(ByteUtil.computeChecksum(this.sendPacket, pos), this.sendPacket, pos);
			ByteUtil.encodeBytes(this.sendPacket, this.encodedBuffer, pos);
			
			encodedLength = pos * 2;
		} else {
			if(commandCode == 3) {
				pos += ByteUtil.writeInt(commandCode, this.sendPacket, pos);
				for(int i = 0; i < text.length(); i++) this.sendPacket[pos + i] = ByteUtil.encodeChar(text.charAt(i));
				pos += 16;
			
				ByteUtil.fillRandom(this.nonce);
				ByteUtil.encryptInto(this.sendPacket, this.nonce, pos);
				for(int i = 0; i < 4; i++) this.sendPacket[pos + i] = this.nonce[i];
				pos += 4;
				pos += ByteUtil.writeInt(ByteUtil.computeChecksum(this.sendPacket, pos), this.sendPacket, pos);
				ByteUtil.encodeBytes(this.sendPacket, this.encodedBuffer, pos);
			
				encodedLength = pos * 2;
			}
		}
		return encodedLength;
	}
	
	/**
	 * Reads the checksum from char offset encodedLength-8 and checks it against the first
	 * (encodedLength-8)/2 bytes. It then reads the key at encodedLength-16 and applies it to the
	 * payload. Example: 40 chars give a checksum over 16 bytes, the key at chars 24..31 and 12
	 * payload bytes returned.
	 */
	private int decodeResponse(char[] encoded, int encodedLength, byte[] sendPacket, byte[] nonce) {
		// the last 8 chars hold the checksum, the 8 before them the key
		int decodedLength = encodedLength - 8;

		ByteUtil.decodeCharsAt(encoded, decodedLength, sendPacket, 4);
		int checksum = ByteUtil.readInt(sendPacket, 0);
		decodedLength /= 2;
		
		ByteUtil.decodeChars(encoded, sendPacket, decodedLength);
		int calculatedChecksum = ByteUtil.computeChecksum(sendPacket, decodedLength);
		
		if(checksum != calculatedChecksum)
			return -1;
		
		decodedLength = encodedLength - 16;
		ByteUtil.decodeCharsAt(encoded, decodedLength, nonce, 4);
		decodedLength /= 2;
		
		ByteUtil.copyInto(sendPacket, nonce, decodedLength);
		return decodedLength;
	}
	
	/**
	 * Returns 0 when no list has been loaded; otherwise copies into the first min(lengths)
	 * destination slots.
	 */
	public int copyProfiles(DataHolder.SaveDataProfile[] destination) {
		int result = 0;
		this.dataLock.lock();
		try {
			if(this.profiles != null)
			{
				result = Math.min(this.profiles.length, destination.length);
				for(int i = 0; i < result; i++) {
					Game.saveData.copyProfile(destination[i], this.profiles[i]);
				}
			}
		} finally {
			this.dataLock.unlock();
		}
		
		return result;
	}
}
