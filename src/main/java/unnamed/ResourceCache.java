/*
 * Keeps two static key-to-object tables, one of resource entries keyed like "obj_5" or "world_12"
 * and one of cached images keyed like "img_7", and fills them from local storage or over network
 * channel 2. A lookup that misses returns a placeholder at once and queues a load request in a
 * linked chain of RequestBuilder nodes. flushQueue sends the head of that chain only once the
 * channel has its key and no earlier request is awaiting a reply. Each request id ends in two
 * digits giving its kind, and replies come back through run, pollIncoming, handleMessage and
 * handleReply, which dispatch on that kind. The constructor creates the tables, so an instance
 * must exist before the static methods are used.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class ResourceCache extends Thread {
	public static Hashtable NamedObjects;
	public static Hashtable CachedObjects;
	/**
	 * Maps a request id, as decimal text, to the key it was sent for, so an image reply can find
	 * its cache slot.
	 */
	public static Hashtable requestKeys;

	private static Vector pendingQueue;

	public static int throttleMs = 100;
	public static long nowMillis = 0L;
	public static int tickCount = 0;
	private static long WindowStart = 0L;
	public static String sessionId = "";
	public static long lastCleanupMs = 0L;
	/**
	 * Head and tail of the singly linked load chain; both are changed only while holding
	 * queueLock.
	 */
	public static RequestBuilder queueHead;
	public static RequestBuilder queueTail;
	public static Object queueLock = new Object();
	/**
	 * Each queued name is appended followed by '&'. Starting with '&' means every entry sits
	 * between two '&', so a search for "&name&" matches whole names only; after img_3 is queued it
	 * reads "&img_3&".
	 */
	public static String loadedNames = "&";
	public static String hexDigits = "0123456789ABCDEF";
	public static int requestSeq = 1;
	/**
	 * Goes up once per sent request and down once per reply; flushQueue sends only while it is
	 * zero, so at most one chain request is in flight.
	 */
	public static int pendingRequests = 0;
	public static long lastSaveDurationMs = 0L;
	/**
	 * Makes readBatch call GameManager.advanceFrame only for the first world record it receives.
	 */
	public static boolean firstWorld;
	public static Class ajClass;

	static {
		requestKeys = new Hashtable(10);
		System.currentTimeMillis();
		firstWorld = true;
	}

	/**
	 * Every static lookup dereferences these tables, so they are null until this constructor has
	 * run.
	 */
	public ResourceCache() {
		NamedObjects = new Hashtable();
		CachedObjects = new Hashtable();
		pendingQueue = new Vector(10);
	}

	private static void putNamed(String key, Object value) {
		synchronized (NamedObjects) {
			NamedObjects.put(key, value);
		}
	}

	public static void putCached(String key, Object value) {
		synchronized (CachedObjects) {
			CachedObjects.put(key, value);
		}
	}

	/**
	 * Runs forever, sleeping 25 ms per pass. An exception from one poll is printed and the loop
	 * goes on.
	 */
	public final void run() {
		int handled = 0;

		while (true) {
			nowMillis = System.currentTimeMillis();
			// Starts a new one-second window. With throttleMs at 100, poll n (counting from 0)
			// needs at least n*100 ms elapsed, so at most ten polls fit before the window resets
			// at 1000 ms.
			if (nowMillis - WindowStart >= 1000L) {
				handled = 0;
				WindowStart = nowMillis;
			}

			// at most one poll per throttle interval within the current second
			if (handled * throttleMs <= nowMillis - WindowStart) {
				try {
					pollIncoming();
					++handled;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			BuildInfo.sleepMs(25);
			this.yield();
		}
	}

	public static Object getNamed(String key) {
		return NamedObjects.get(key);
	}

	/**
	 * An empty id is ignored, so the previous session id stays in use.
	 */
	public static void setSessionId(String id) {
		if (id.length() != 0) {
			sessionId = id;
		}

	}

	/**
	 * On a miss, the key is loaded from storage and kept if data came back. Otherwise a
	 * placeholder is stored and a network load is queued.
	 */
	public static Object loadNamed(String key) {
		Object found;
		if ((found = NamedObjects.get(key)) == null) {
			ResourceEntry entry;
			(entry = new ResourceEntry(key)).load();
			if (entry.data != null) {
				NamedObjects.put(key, entry);
				putNamed(key, entry);
				return entry;
			}

			found = createPlaceholder(key);
		}

		return found;
	}

	/**
	 * A revision of 0 accepts any version. A placeholder (cached set) is returned as is. An
	 * in-memory entry is returned when its revision matches, but one with revision 5 asked for as
	 * 7 is replaced by a fresh placeholder and reloaded. With nothing in memory, the TemplateStore
	 * record offset is compared as the revision before loading from storage.
	 */
	public static Object loadTyped(String key, int revision) {
		ResourceEntry entry;
		if ((entry = (ResourceEntry) NamedObjects.get(key)) != null && entry.cached) {
			return entry;
		} else if (entry != null && (entry.revision == revision || revision == 0)) {
			return entry;
		} else if (entry != null && entry.revision != revision) {
			return createPlaceholder(key);
		} else {
			Record record;
			if ((record = TemplateStore.findEntry(key)) != null && (record.offset == revision || revision == 0)) {
				ResourceEntry loaded;
				(loaded = new ResourceEntry(key)).load();
				if (loaded.data != null) {
					ResourceEntry result = loaded;
					putNamed(key, result);
					return result;
				}
			}

			return createPlaceholder(key);
		}
	}

	/**
	 * Splits the key at its first '_': "world_12" gives prefix "world_" and id 12. With no '_',
	 * the prefix is empty and the whole key is parsed as the id. The placeholder has no data and
	 * stays in the table until readBatch replaces it.
	 */
	private static ResourceEntry createPlaceholder(String key) {
		String prefix = key.substring(0, key.indexOf("_") + 1);
		int id = Util.parseInt(key.substring(key.indexOf("_") + 1));
		ResourceEntry entry;
		(entry = new ResourceEntry(prefix, id, (byte[]) null)).cached = true;
		putNamed(key, entry);
		enqueueLoadNoCheck(key);
		return entry;
	}

	public static Object getCached(String key) {
		return CachedObjects.get(key);
	}

	/**
	 * Runs at most once per 10 seconds and returns -1 when called sooner. Expired images are
	 * gathered first and removed afterwards, so the table is not changed while its enumeration is
	 * still in use.
	 */
	public static int cleanupCached() {
		if (System.currentTimeMillis() - lastCleanupMs < 10000L) {
			return -1;
		} else {
			lastCleanupMs = System.currentTimeMillis();
			int removed = 0;
			Enumeration elements = CachedObjects.elements();

			Object element;
			CachedImage image;
			Vector expired = new Vector();
			while (elements.hasMoreElements()) {
				if (((element = elements.nextElement()) instanceof CachedImage) && (image = (CachedImage) element).expired) {
					expired.addElement(element);
					++removed;
				}
			}

			for (int i = 0; i < expired.size(); ++i) {
				CachedObjects.remove(((CachedImage) expired.elementAt(i)).getKey());
			}

			expired.removeAllElements();
			return removed;
		}
	}

	/**
	 * A miss always stores and returns a new CachedImage at once, so callers must check its image
	 * field. If TemplateStore holds the key and decoding succeeds, the record offset becomes the
	 * revision and a network load is queued only if no image came out. A failed decode or an
	 * absent record queues a load straight away.
	 */
	public static Object getOrLoadCached(String key) {
		Object found;
		if ((found = CachedObjects.get(key)) != null) {
			return found;
		} else if (found == null) {
			CachedImage image = new CachedImage(key);
			Record record;
			if ((record = TemplateStore.findEntry(key)) != null) {
				if (image.decode(TemplateStore.getData(key), false)) {
					image.revision = record.offset;
					if (image.image == null) {
						enqueueLoadNoCheck(key);
					}

					CachedObjects.put(image.getKey(), image);
				} else {
					CachedObjects.put(key, image);
					enqueueLoadNoCheck(key);
				}

				return image;
			} else {
				CachedObjects.put(key, image);
				enqueueLoadNoCheck(key);
				return image;
			}
		} else {
			return null;
		}
	}

	/**
	 * With checkLoaded set, a name already listed in loadedNames is reported and skipped.
	 * Otherwise it is queued the same way as enqueueLoadNoCheck does it.
	 */
	private static void enqueueLoad(String name, boolean checkLoaded) {
		if (checkLoaded && loadedNames.indexOf(new StringBuffer().append("&").append(name).append("&").toString()) >= 0) {
			System.out.println(new StringBuffer().append("ERROR: IGNORE LOAD ").append(name).toString());
		} else {
			loadedNames = new StringBuffer().append(loadedNames).append(name).append("&").toString();
			synchronized (queueLock) {
				if (queueHead == null) {
					queueHead = new RequestBuilder();
					queueHead.begin(name);
					queueTail = queueHead;
				} else {
					appendQueue(name, 1);
				}
			}

			flushQueue();
		}
	}

	/**
	 * Walks to the last node. For kind 1, the name is added as a parameter to that node while its
	 * tryDeliver returns false, which batches several loads into one request. In every other case
	 * a new node is linked after queueTail, set up by URL for kind 2 or by name otherwise.
	 */
	private static void appendQueue(String name, int kind) {
		RequestBuilder last;
		for (last = queueHead; last.next != null; last = last.next) {
			;
		}

		if (kind == 1 && !last.tryDeliver()) {
			last.addParam(name);
		} else {
			RequestBuilder added = new RequestBuilder();
			if (kind == 2) {
				added.setUrl(name);
			} else {
				added.begin(name);
			}

			queueTail.next = added;
			queueTail = added;
		}
	}

	/**
	 * Queues a load without checking loadedNames, then tries to send at once. The send does
	 * nothing until the channel is keyed and no reply is pending.
	 */
	public static void enqueueLoadNoCheck(String name) {
		loadedNames = new StringBuffer().append(loadedNames).append(name).append("&").toString();
		synchronized (queueLock) {
			if (queueHead == null) {
				queueHead = new RequestBuilder();
				queueHead.begin(name);
				queueTail = queueHead;
			} else {
				appendQueue(name, 1);
			}
		}

		flushQueue();
	}

	// the request kind is kept in the last two digits of the id
	private static int nextRequestId(String key, int kind) {
		synchronized (requestKeys) {
			++pendingRequests;
		}
		// With requestSeq at 7 and kind 3 this gives 703, and handleReply recovers 3 as 703 % 100.
		// A kind must therefore be below 100.
		int id = requestSeq++ * 100 + kind;
		requestKeys.put(new StringBuffer().append("").append(id).toString(), key);
		return id;
	}

	/**
	 * Mode 2 builds a full base URL carrying the session id and locale, and adds device, project
	 * and screen size only while the user id is not positive. Mode 1 builds a service URL. Any
	 * other mode returns the query unchanged.
	 */
	public static String buildUrl(String query, int mode) {
		if (mode == 2) {
			query = new StringBuffer().append(Util.baseUrl).append("?sid=").append(sessionId).append("&").append(query).append("&d=1&client=java&bv=3&lng=").append(BuildInfo.locale).toString();
			if (GameManager.settings.userId <= 0) {
				String withDevice;
				if (Globals.useImei) {
					withDevice = new StringBuffer().append(query).append("&Device=").append(BuildInfo.imei).toString();
				} else {
					withDevice = new StringBuffer().append(query).append("&Device=").append(BuildInfo.deviceId).toString();
				}
				query = new StringBuffer().append(withDevice).append("&ProjectName=").append(Util.projectName).append("&w=").append(CMidlet.Canvas.getWidth()).append("&h=").append(CMidlet.Canvas.getHeight()).toString();
			}
		}

		if (mode == 1) {
			query = new StringBuffer().append(Util.serviceUrl).append("?").append(query).append("&lng=").append(BuildInfo.locale).append("&ver=").append(BuildInfo.version).toString();
		}

		return query;
	}

	/**
	 * Bodies over 400 bytes get a buffer sized to 200 plus the body length. The packet holds type
	 * 100, the request id, the key and, if there is a body, the content type, its length and its
	 * bytes. Unlike sendTagged, it is passed to NetworkThread.send rather than enqueue, and
	 * nothing happens when channel 2 is absent.
	 */
	public static void sendUpload(String key, byte[] body, String contentType, int kind) {
		NetworkChannel channel;
		if ((channel = NetworkThread.getChannel(2)) != null) {
			PacketBuffer packet = new PacketBuffer();
			if (body != null && body.length > 400) {
				packet.allocate(200 + body.length);
			} else {
				packet.reset();
			}

			packet.writeVarint(100);
			packet.writeVarint(nextRequestId(key, kind));
			packet.writeString(key);
			if (body != null) {
				packet.writeString(contentType);
				packet.writeVarint(body.length);
				packet.writeBytes(body, 0, body.length);
			}

			packet.finish();
			NetworkThread.send((byte) 2, packet);
		}
	}

	/**
	 * Sent only while the channel has no key. handleMessage takes the server name from a type 11
	 * reply and the channel key from a type 9 reply.
	 */
	public static void sendHandshake(NetworkChannel channel) {
		if (channel.key == null) {
			PacketBuffer packet = new PacketBuffer();
			packet.allocate(300);
			packet.writeVarint(11);
			if (Globals.useImei) {
				packet.writeString(BuildInfo.imei);
			} else {
				packet.writeString(BuildInfo.deviceId);
			}

			packet.writeString(BuildInfo.version);
			packet.writeString(BuildInfo.locale);
			packet.writeString(System.getProperty("microedition.platform"));
			packet.writeString(Util.projectName);
			packet.finish();
			channel.dispatch(packet);
		}

	}

	/**
	 * Letters, digits and '=', '_', '&', '?' pass through. Every other character becomes a '%'
	 * followed by two hex digits for each byte SocketClient.toUtf8Bytes returns, with '%' between
	 * bytes. Masking with 15 keeps sign-extended bytes correct: byte -61 shifted right by 4 is -4,
	 * and -4 & 15 is 12, giving 'C'.
	 */
	private static String urlEncode(String text) {
		String encoded = "";
		Object unused = null;

		for (int i = 0; i < text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) < 'a' || ch > 'z') {
				if (ch < 'A' || ch > 'Z') {
					if (ch < '0' || ch > '9') {
						if (ch == '=' || ch == '_' || ch == '&' || ch == '?') {
							encoded = new StringBuffer().append(encoded).append(ch).toString();
							continue;
						}

						String hex = "";

						String prefix = new StringBuffer().append(encoded).append("%").toString();

						byte[] bytes = SocketClient.toUtf8Bytes(String.valueOf(ch));
						for (int b = 0; b < bytes.length; ++b) {
							hex = new StringBuffer().append(hex).append(b > 0 ? "%" : "").append(hexDigits.charAt(bytes[b] >> 4 & 15)).append(hexDigits.charAt(bytes[b] & 15)).toString();
						}

						encoded = new StringBuffer().append(prefix).append(hex).toString();
						continue;
					}
				}
			}

			encoded = new StringBuffer().append(encoded).append(ch).toString();
		}

		return encoded;
	}

	/**
	 * The query is encoded before buildUrl adds the base URL and session part, so those are not
	 * escaped. Kind 2 makes the reply open a page through Actions.navigateTo.
	 */
	public static void sendRequest(String query) {
		String encoded = urlEncode(query);
		sendTagged(buildUrl(encoded, 2), 2);
	}

	/**
	 * Kind 3 makes handleReply treat the reply bytes as an image for this command key.
	 */
	public static void sendCommand(String command) {
		sendTagged(command, 3);
	}

	private static void sendTagged(String key, int kind) {
		NetworkChannel channel;
		if ((channel = NetworkThread.getChannel(2)) != null) {
			PacketBuffer packet;
			(packet = new PacketBuffer()).reset();
			packet.writeVarint(100);
			packet.writeVarint(nextRequestId(key, kind));
			packet.xorKey = 2;
			packet.writeString(key);
			packet.finish();
			NetworkThread.enqueue((byte) 2, packet);
		}

	}

	/**
	 * Each reply releases the single in-flight slot that flushQueue waits on. The kind comes from
	 * the request id's last two digits. Kind 1 calls flushQueue before readBatch parses the batch;
	 * kind 3 decodes the bytes as an image and stores it on the CachedImage registered for that
	 * id, or stores the bare Image under the key if none exists.
	 */
	private static void handleReply(PacketBuffer packet) {
		BuildInfo.errorCount++;
		synchronized (requestKeys) {
			--pendingRequests;
		}
		int requestId = packet.readRawVarint();
		int kind = requestId % 100;
		int length = packet.readRawVarint();
		String message;
		if (kind == 2) {
			Actions.navigateTo(message = packet.readFixedString(length));
		} else {
			if (kind == 1) {
				flushQueue();
				readBatch(packet);
				return;
			}

			if (kind == 4) {
				applyWorldData(packet.readFixedString(length));
			} else if (kind == 3) {
				Image img = null;
				byte[] bytes = new byte[length];

				for (int i = 0; i < length; ++i) {
					bytes[i] = packet.readByte();
				}

				try {
					img = Image.createImage(bytes, 0, length);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (img != null) {
					String key;
					CachedImage cached;
					if ((cached = (CachedImage) getCached(key = (String) requestKeys.get(new StringBuffer().append("").append(requestId).toString()))) != null) {
						cached.image = img;
					} else {
						if (Util.debugEnabled) {
							System.out.println("ERROR!!!");
						}

						putCached(key, img);
					}
				}
			}
		}

	}

	public static int queueSize() {
		return pendingQueue.size();
	}

	/**
	 * Without a network thread it only tries to flush. Otherwise it handles up to 10 incoming
	 * packets, or 100 while the send flag is set, yielding after each one. It then drops pending
	 * requests whose tryDeliver succeeds; the index steps back after each removal so the element
	 * that moves into that slot is not skipped.
	 */
	private void pollIncoming() {
		++tickCount;
		if (BuildInfo.netThread == null) {
			flushQueue();
		} else {
			PacketBuffer packet = NetworkThread.poll((byte) 2);
			int budget = 10;
			if (GameManager.hasFlag(GameManager.sendFlag) != 0) {
				budget = 100;
			}

			while (packet != null && budget > 0) {
				handleMessage(packet);
				if (--budget > 0) {
					packet = NetworkThread.poll((byte) 2);
				}

				this.yield();
			}

			int i = 0;

			while (true) {
				if (i >= pendingQueue.size()) {
					flushQueue();
					break;
				}

				RequestBuilder request;
				if ((request = (RequestBuilder) pendingQueue.elementAt(i)).tryDeliver()) {
					pendingQueue.removeElementAt(i);
					--i;
				}

				++i;
			}
		}

	}

	/**
	 * Queues an obj_ load again, with the loaded check off, for every pending request in mode 1.
	 */
	public static void reloadObjects() {
		for (int i = 0; i < pendingQueue.size(); ++i) {
			RequestBuilder request;
			if ((request = (RequestBuilder) pendingQueue.elementAt(i)).mode == 1) {
				enqueueLoad(new StringBuffer().append("obj_").append(request.objectId).toString(), false);
			}
		}

	}

	/**
	 * Does nothing until channel 2 exists and has received its key. The head is sent, using its
	 * url and phase, and the chain advances only when tryDeliver returns true; otherwise the head
	 * stays queued for a later call.
	 */
	private static void flushQueue() {
		if (NetworkThread.getChannel(2) == null) {
			;
		} else if (NetworkThread.getChannel(2).key == null) {
			;
		} else {
			synchronized (queueLock) {
				if (queueHead != null && pendingRequests == 0) {
					if (queueHead.tryDeliver()) {
						sendTagged(queueHead.url, queueHead.phase);
						queueHead = queueHead.next;
					}
				}

			}
		}
	}

	public static boolean isQueueEmpty() {
		return queueHead == null;
	}

	/**
	 * Each line is "name:value"; lines with no colon or a colon at the start are skipped. For
	 * "world:lobby,12,a,b,c,3" the scene "lobby" gets world id 12 and its state from
	 * loadTyped("world_12", 3), so a world line needs at least six fields. Channel 2 is closed
	 * before parsing, and the network thread reconnects afterwards.
	 */
	private static void applyWorldData(String data) {
		GameManager.advanceFrame();
		NetworkThread.closeChannel(2);
		String[] lines = Util.split(data, "\n");

		for (int i = 0; i < lines.length; ++i) {
			int colon;
			if ((colon = lines[i].indexOf(":")) > 0) {
				String name = lines[i].substring(0, colon);
				String value = lines[i].substring(lines[i].indexOf(":") + 1);
				WorldScene scene;
				String[] parts;
				ResourceEntry entry;
				if (name.equals("world")) {
					(scene = GameManager.findOrCreateScene((parts = Util.split(value, ","))[0], true)).readOptions(parts);
					scene.worldId = Util.parseInt(parts[1]);
					if ((entry = (ResourceEntry) loadTyped(new StringBuffer().append("world_").append(scene.worldId).toString(), Util.parseInt(parts[5]))) != null) {
						scene.loadState(entry.data);
					}
				} else if (name.equals("LayerMove")) {
					GameManager.findOrCreateScene((parts = Util.split(value, ","))[0], true);
					WorldScene.setCell(Util.parseInt(parts[1]), Util.parseInt(parts[2]), Util.parseInt(parts[3]));
				}
			}
		}

		Util.recycle(lines);
		BuildInfo.netThread.connect();
		GameManager.setFlag(GameManager.menuFlag);
		GameManager.getScene("mainmenu").autoMoving = true;
	}

	/**
	 * Until the secondary channel has a key, packets are read unencrypted: type 11 carries the
	 * server name as its second string, and type 9 carries the key as a count followed by one
	 * varint per byte. Once a key is set, the whole packet is decrypted before its type is read.
	 */
	private static void handleMessage(PacketBuffer packet) {
		int type;
		if (NetworkThread.secondaryChannel.key == null) {
			type = packet.readRawVarint();
			if (type == 11) {
				packet.readString();
				Object unused = null;
				BuildInfo.serverName = packet.readString();
				return;
			}

			if (type == 9) {
				byte[] key;
				int length = packet.readRawVarint();
				key = new byte[length];

				for (int i = 0; i < length; ++i) {
					key[i] = (byte) packet.readRawVarint();
				}

				NetworkThread.secondaryChannel.key = key;
				return;
			}
		} else {
			packet.xorKey = 2;
			packet.decryptAll();
		}

		type = packet.readRawVarint();
		if (type == 101) {
			handleReply(packet);
		} else if (type == 18) {
			if (Util.debugEnabled) {
				System.out.println("GET PING IN TRUBA");
			}

			GameManager.handleAck(packet);
		}

	}

	/**
	 * Runs at most once per 10 seconds. A failure saving one object is caught so the loop carries
	 * on; image errors are printed, entry errors are dropped. Only objects whose exact class is
	 * CachedImage are saved as images.
	 */
	public static void saveAll() {
		if (System.currentTimeMillis() - lastSaveDurationMs < 10000L) {
			;
		} else {
			System.out.println("Save all data");
			int budget = 100;
			long start = System.currentTimeMillis();
			Enumeration images = CachedObjects.elements();

			while (images.hasMoreElements() && budget > 0) {
				try {
					Object element;
					CachedImage image;
					if ((element = images.nextElement()).getClass() == CachedImage.class && (image = (CachedImage) element).dirty) {
						image.save();
						--budget;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// whatever the images left of their budget goes to the named entries
			int entryBudget = budget + 100;
			Enumeration entries = NamedObjects.elements();

			while (entries.hasMoreElements() && entryBudget > 0) {
				try {
					ResourceEntry entry;
					if ((entry = (ResourceEntry) entries.nextElement()).dirty) {
						entry.save();
						--entryBudget;
					}
				} catch (Exception e) {
				}
			}

			// For example, saving 30 images leaves 70, so entries may use 170 saves. TemplateStore
			// is saved only if that allowance was not used up.
			if (entryBudget > 0) {
				TemplateStore.save();
			}

			lastSaveDurationMs = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Each record is type, id, data length and data, followed by a revision for types 1, 2, 3 and
	 * 7 only; record id 42 of type 1 maps to "img_42". An unknown type has its data skipped with
	 * no revision read. While the send flag is clear, records are only marked dirty for saveAll,
	 * otherwise they are saved at once, while world records are always saved. Any exception ends
	 * the batch and skips the trailing revision list.
	 */
	private static void readBatch(PacketBuffer packet) {
		int count = packet.readRawVarint();

		try {
			for (int i = 0; i < count; ++i) {
				int type;
				int id;
				int len;
				int rev;
				byte[] data;
				CachedImage image;
				ResourceEntry entry;
				yield();
				type = packet.readRawVarint();
				id = packet.readRawVarint();
				data = new byte[len = packet.readRawVarint()];
				packet.readBytes(data, 0, len);
				switch (type) {
					case 1:
						rev = packet.readRawVarint();
						if ((image = (CachedImage) getCached(new StringBuffer().append("img_").append(id).toString())) == null) {
							image = new CachedImage(new StringBuffer().append("img_").append(id).toString());
							putCached(new StringBuffer().append("img_").append(id).toString(), image);
						}

						System.currentTimeMillis();
						image.revision = rev;
						if (!image.decode(data, true)) {
							enqueueLoadNoCheck(image.getKey());
						} else {
							System.currentTimeMillis();
							if (GameManager.hasFlag(GameManager.sendFlag) == 0) {
								image.dirty = true;
							} else {
								image.save();
							}
						}
						break;
					case 2:
						rev = packet.readRawVarint();
						if ((entry = (ResourceEntry) NamedObjects.get(new StringBuffer().append("obj_").append(id).toString())) != null) {
							entry.setData(data);
						} else {
							entry = new ResourceEntry("obj_", id, data);
						}

						entry.revision = rev;
						putNamed(entry.getKey(), entry);
						if (GameManager.hasFlag(GameManager.sendFlag) == 0) {
							entry.dirty = true;
						} else {
							entry.save();
						}
						break;
					case 3:
						rev = packet.readRawVarint();
						entry = (ResourceEntry) getNamed(new StringBuffer().append("view_").append(id).toString());
						// A view is replaced only when it is absent or its revision differs, so a
						// repeated record with the same revision leaves it alone.
						if (entry == null || entry.revision != rev) {
							(entry = new ResourceEntry("view_", id, data)).revision = rev;
							putNamed(entry.getKey(), entry);
							if (GameManager.hasFlag(GameManager.sendFlag) == 0) {
								entry.dirty = true;
							} else {
								entry.save();
							}
						}
						break;
					case 4:
						entry = (ResourceEntry) loadTyped(new StringBuffer().append("snd_").append(id).toString(), 0);
						if (entry != null) {
							entry.setData(data);
						} else {
							entry = new ResourceEntry("snd_", id, data);
						}

						if (GameManager.hasFlag(GameManager.sendFlag) == 0) {
							entry.dirty = true;
						} else {
							entry.save();
						}
						break;
					case 7:
						WorldScene scene;
						if ((scene = GameManager.findSceneById(id)) != null) {
							scene.loadState(data);
						}

						rev = packet.readRawVarint();
						(entry = new ResourceEntry("world_", id, data)).revision = rev;
						putNamed(entry.getKey(), entry);
						entry.save();
						if (firstWorld) {
							GameManager.advanceFrame();
							firstWorld = false;
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// images whose revision changed on the server are requested again
		if ((count = packet.readRawVarint()) > 0) {
			for (int j = 0; j < count; ++j) {
				int imageId = packet.readRawVarint();
				int imageRev = packet.readRawVarint();
				CachedImage cached;
				if ((cached = (CachedImage) getCached(new StringBuffer().append("img_").append(imageId).toString())) != null && cached.image != null && cached.revision != imageRev) {
					enqueueLoad(new StringBuffer().append("img_").append(imageId).toString(), false);
				}
			}
		}

	}

	/**
	 * Checks the cache first, then loads the PNG resource "/img/<name>.png" and parses the id from
	 * the name after its first four characters, so "img_5" gives 5. Errors are swallowed, and null
	 * means the image was found in neither place.
	 */
	public static Image loadImageAsset(String name) {
		Object unused = null;
		Object found;
		synchronized (CachedObjects) {
			found = CachedObjects.get(name);
		}

		try {
			Image image;
			if (found == null && (image = Image.createImage(new StringBuffer().append("/img/").append(name).append(".png").toString())) != null) {
				int id = Util.parseInt(name.substring(4));
				found = new CachedImage(id, image).image;
			}
		} catch (Exception e) {
		}

		if (found != null) {
			return (Image) found;
		} else {
			return null;
		}
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, keeping its message, so callers need
	 * no checked-exception handling.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
