/*
 * Keeps game resources (images, animation templates, packed images, world maps) in memory, backed
 * by five kind record stores and an "index" store of SaveRecord entries. acquireObject looks up or
 * pools a Resource, asks ensureLoaded for its data and raises its reference count in extra;
 * releaseObject lowers that count and either parks the resource in an LRU list weighted by
 * cacheSize or returns it to the object pool. Data to be written waits in pendingEntries and is
 * written one entry at a time by update, or all at once by flushPending, through commitEntry.
 * openStores must run before any lookup, because it creates recordTables. The file also reads and
 * writes the small "userinfo" and "firstinfo" stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordCache {

	// 最近使用的资源 (LRU链表头)
	static Resource lruHead = null;

	// 最老使用资源
	static Resource lruTail = null;

	// 当前复用缓存内资源点数
	public static int cacheSize = 0;
	
	// 懒加载队列 : SaveRecord
	public static Vector pendingEntries = new Vector();
	// 懒加载对象 : Resource (等待数据流加载的对象)
	public static Vector waitingObjects = new Vector();

	// 当前是否允许flush
	public static boolean flushEnabled = false;

	// 等待flush时间
	private static int idleCounter = 0;

	// 启动后前610次更新不进行任何处理
	public static int warmupCounter = 0;
	
	/**
	 * Free lists indexed by GameObject.flags (0 to 16); each slot is a stack chained through the
	 * parent field, pushed by returnToPool and popped by takeFromPool.
	 */
	public static GameObject[] objectPool = new GameObject[17];
	/**
	 * Kind codes; each one indexes kindStoreNames, cacheTables, recordStores, recordTables and
	 * dirtyFlags in parallel, so the five arrays must stay the same length and order.
	 */
	public static byte KIND_IMG = (byte) 0;
	public static byte KIND_OBJ = (byte) 1;
	public static byte KIND_SCN = (byte) 2;
	public static byte KIND_PGG = (byte) 3;
	public static byte KIND_WMP = (byte) 4;
	
	public static final String[] kindStoreNames = { "img", "obj", "scn", "pgg",
			"wmp" };
	
	// 文件夹显示名称
	public static final String[] labels = { "D\u01b0\u0303 li\u00ea\u0323u hi\u0300nh ve\u0303",
			"D\u01b0\u0303 li\u00ea\u0323u hi\u0300nh \u0111\u00f4\u0323ng",
			"S\u00f4\u0301 li\u00ea\u0323u ba\u0309n \u0111\u00f4\u0300",
			"D\u01b0\u0303 li\u00ea\u0323u \u0111\u00f4\u0300 thi\u0323",
			"Ba\u0309n \u0111\u00f4\u0300 th\u00ea\u0301 gi\u01a1\u0301i" };
	/**
	 * Live Resource objects by name, one table per kind, created lazily by acquireObject and set
	 * to null again by closeAll and deleteAllStores.
	 */
	public static final Hashtable[] cacheTables = new Hashtable[5];
	
	/**
	 * One open record store per kind holding raw resource bytes; a SaveRecord's extraValue is its
	 * record id here, with -1 meaning none yet.
	 */
	public static final RecordStore[] recordStores = new RecordStore[5];
	
	/**
	 * Holds one serialised SaveRecord per record; openStores rebuilds recordTables from it.
	 */
	public static RecordStore indexStore;
	
	// 各文件夹中资源对应
	public static final Hashtable[] recordTables = new Hashtable[5];
	
	// 文件夹是否修改
	public static final byte[] dirtyFlags = new byte[5];
	// 存档大小 : index
	public static int usedBytes = 0;
	// 当前游戏上下文
	public static GameContext host = null;
	
	public static int selectedIndex = -1;

	/**
	 * Bit 0 and bit 1 are set or cleared at the end of each update call.
	 */
	public static byte statusFlags = 0;

	public static byte mode = (byte) 0;

	/**
	 * Removes an idle resource from the doubly linked LRU list (lruNewer = newer neighbour, lruOlder
	 * = older) and subtracts its weight from cacheSize; head and tail are fixed up when the
	 * resource sits at either end.
	 */
	private static void unlink(Resource resource) {
		adjustSize(resource, false);

		if (resource.lruNewer != null) {
			resource.lruNewer.lruOlder = resource.lruOlder;
		} else {
			RecordCache.lruHead = resource.lruOlder;
		}

		if (resource.lruOlder != null) {
			resource.lruOlder.lruNewer = resource.lruNewer;
		} else {
			RecordCache.lruTail = resource.lruNewer;
		}

		resource.lruOlder = null;
		resource.lruNewer = null;
	}

	/**
	 * The weight is added before the resource is linked, so any eviction triggered inside
	 * adjustSize removes the old tail and never the resource being inserted.
	 */
	private static void linkFront(Resource resource) {
		adjustSize(resource, true);

		if (RecordCache.lruHead == null) {
			RecordCache.lruHead = RecordCache.lruTail = resource;
			resource.lruNewer = resource.lruOlder = null;
		} else {
			resource.lruOlder = RecordCache.lruHead;
			RecordCache.lruHead.lruNewer = resource;
			RecordCache.lruHead = resource;
		}
	}

	/**
	 * Weight for an image is cellHeight*cellWidth >> 9, e.g. 64*64 = 4096 >> 9 = 8; every other
	 * kind weighs 10. On insertion (repeat true) with a total of 1500 or more, exactly one tail
	 * resource is evicted: unlinked (which subtracts its weight), removed from its kind table,
	 * reset and pooled.
	 */
	private static void adjustSize(Resource resource, boolean repeat) {
		int mark = 0;
		if (resource.folderIndex == KIND_IMG) {
			mark = ((SpriteSheet) resource).cellHeight * ((SpriteSheet) resource).cellWidth >> 9;
		} else {
			mark = 10;
		}

		RecordCache.cacheSize += (repeat ? mark : -mark);

		// 超出上限时淘汰最老的资源
		if (repeat && RecordCache.cacheSize >= 1500) {
			Resource last = RecordCache.lruTail;
			unlink(RecordCache.lruTail);
			Hashtable index;
			if ((index = RecordCache.cacheTables[last.folderIndex]) == null) {
				return;
			}
			Resource pickedResource = (Resource) index.get(last.resourceName);
			if (pickedResource != null) {
				pickedResource.extra = 0;
				index.remove(last.resourceName);
				pickedResource.loadState = 0;
				returnToPool((GameObject) pickedResource);
			}
		}
	}

	/**
	 * Drains the whole queue regardless of flushEnabled or game state; each entry is committed
	 * before it is removed, so a throwing commit leaves it at the head.
	 */
	public static final void flushPending() {
		while (pendingEntries.size() > 0) {
			commitEntry((SaveRecord) pendingEntries.elementAt(0));
			pendingEntries.removeElementAt(0);
		}
	}

	/**
	 * Writes only while the game state is 30, and flushEnabled is rechecked before each entry so
	 * another thread clearing it stops the loop between writes.
	 */
	public static final void flushWhenIdle() {
		if (host.gameState == 30) {
			while (pendingEntries.size() > 0 && flushEnabled) {
				commitEntry((SaveRecord) pendingEntries.elementAt(0));
				pendingEntries.removeElementAt(0);
			}
		}
	}

	/**
	 * Called per frame. The first 610 calls with positive delta do nothing. After that, a slow
	 * frame (delta > 5) commits one queued entry; otherwise one entry is committed after more than
	 * 15 consecutive fast frames in which the hero is not stepping vertically (no hero, stepY 0
	 * or moveState 1).
	 */
	public static final void update(long delta) {
		if (delta <= 0) {
			return;
		}

		if (warmupCounter < 610) {
			++warmupCounter;
			return;
		}

		if (delta > 5) {
			if (host.tileMap != null && pendingEntries.size() > 0) {
				commitEntry((SaveRecord) pendingEntries.elementAt(0));
				pendingEntries.removeElementAt(0);
			}
		} else if (host.tileMap != null) {
			if (host.tileMap.currentUnit != null && host.tileMap.currentUnit.stepY != 0 && host.tileMap.currentUnit.moveState != 1) {
				idleCounter = 0;
			} else {
				++idleCounter;
				if (idleCounter > 15) {
					if (pendingEntries.size() > 0) {
						commitEntry((SaveRecord) pendingEntries.elementAt(0));
						pendingEntries.removeElementAt(0);
					}
					idleCounter = 0;
				}
			}
		}

		// Bit 0 records whether the shift derived from screenTime differs from the navigator's
		// screenId, and bit 1 whether it differs from MidiPlayer.playCount; masks -2 and -3 clear
		// just those bits.
		byte shift = UiPainter.shiftToByte(host.screenTime);
		if (shift != host.navigator.screenId) {
			statusFlags = (byte) (statusFlags | 1);
		} else {
			statusFlags = (byte) (statusFlags & -2);
		}

		if (shift != MidiPlayer.playCount) {
			statusFlags = (byte) (statusFlags | 2);
		} else {
			statusFlags = (byte) (statusFlags & -3);
		}
	}

	public static final void setVersion(String version) {
		if (isNewer(version)) {
			GameConfig.version = version;

			saveUserInfo();
		}
	}

	/**
	 * Plain String.compareTo, so versions compare character by character: "0002" is newer than
	 * "0001", and an equal string is not newer.
	 */
	public static final boolean isNewer(String version) {
		if (version.compareTo(GameConfig.version) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the resident resources synchronously (queue false) and sets their phase to 1, so
	 * acquireObject and releaseObject, which only park or free phase 0 resources, leave them in
	 * memory; releaseByLevel(1) still drops them.
	 */
	public static final void createDefaults() {
		
		// 预加载常驻资源
		GameConfig.mainSheet = (SpriteSheet) acquireObject(KIND_IMG,
				String.valueOf(1000), false);
		GameConfig.mainSheet.phase = (byte) 1;
		
		((EffectTemplate) acquireObject(KIND_OBJ, "9000", false)).phase = (byte) 1;
		
		// 颜色图像
		int len = ColorTable.colorNames.length;
		for (int i = 0; i < len; i++) {
			((SpriteSheet) acquireObject(KIND_IMG, ColorTable.colorNames[i],
					false)).phase = (byte) 1;
		}
		
		((EffectTemplate) acquireObject(KIND_OBJ, "1", false)).phase = (byte) 1;
		((EffectTemplate) acquireObject(KIND_OBJ, "2", false)).phase = (byte) 1;
		((EffectTemplate) acquireObject(KIND_OBJ, "3", false)).phase = (byte) 1;
		((EffectTemplate) acquireObject(KIND_OBJ, "4", false)).phase = (byte) 1;
	}

	/**
	 * Each store is created if absent. Every index record that parses is registered and its
	 * dataSize added to usedBytes; a parse failure skips that record. Any exception aborts the
	 * rest, including createDefaults, and is only printed.
	 */
	public static final void openStores() {
		try {
			usedBytes = 0;
			
			for (int i = 0; i < 5; i++) {
				recordTables[i] = new Hashtable();

				RecordStore store = RecordStore.openRecordStore(kindStoreNames[i], true);

				recordStores[i] = store;
			}
			
			// 打开存档Index
			indexStore = RecordStore.openRecordStore("index", true);

			RecordEnumeration enumeration = indexStore.enumerateRecords(null, null,
					false);
			SaveRecord entry;

			while (enumeration.hasNextElement()) {
				entry = new SaveRecord();
				entry.infoIndex = enumeration.nextRecordId();
				if (entry.parse(indexStore.getRecord(entry.infoIndex))) {
					registerEntry(entry);
					usedBytes += entry.dataSize;
				}
			}

			createDefaults();

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike closeAll, it deletes each record store after closing it, and it leaves the object
	 * pool as it is. Each cached resource gets update() before the tables are cleared.
	 */
	public static final void deleteAllStores() {
		try {
			// 删除各种资源存档
			for (int i = 0; i < 5; i++) {
				Hashtable index;
				Enumeration enumerator;
				Resource resource;

				if ((index = cacheTables[i]) != null) {
					enumerator = index.elements();
					while (enumerator.hasMoreElements()) {
						if ((resource = (Resource) enumerator.nextElement()) != null) {
							resource.update();
						}
					}
					index.clear();
					cacheTables[i] = null;
				}
				if (recordTables[i] != null) {
					recordTables[i].clear();
				}

				if (recordStores[i] != null) {
					recordStores[i].closeRecordStore();
					RecordStore.deleteRecordStore(kindStoreNames[i]);
				}
			}

			if (indexStore != null) {
				indexStore.closeRecordStore();
				RecordStore.deleteRecordStore("index");
			}

			lruHead = null;
			lruTail = null;
			cacheSize = 0;

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every cached resource whose phase equals level, without checking its reference count.
	 * At level 3 the resource whose numericId matches Actor.savedBodyId (the hero body model) is kept.
	 */
	public static final void releaseByLevel(int level) {

		for (int kind = 0; kind < 5; kind++) {
			Hashtable index;
			Enumeration enumerator;
			Resource resource;
			if ((index = cacheTables[kind]) != null) {
				enumerator = index.elements();
				while (enumerator.hasMoreElements()) {
					if ((resource = (Resource) enumerator
							.nextElement()) != null) {
						if (resource.phase == level) {
							if (level == (byte) 3) {
								if (resource.numericId == Actor.savedBodyId) {
									continue;
								}
							}
							index.remove(resource.resourceName);

							returnToPool((GameObject) resource);
						}
					}
				}
			}
		}

	}

	/**
	 * Closes stores without deleting them, empties the pool by unchaining every slot and resets
	 * the LRU state; collectGarbage runs even when a close throws.
	 */
	public static final void closeAll() throws MIDletStateChangeException {
		try {
			// 关闭全部
			for (int kind = 0; kind < 5; kind++) {
				Hashtable index;
				Enumeration enumerator;
				Resource resource;

				if ((index = cacheTables[kind]) != null) {
					enumerator = index.elements();
					while (enumerator.hasMoreElements()) {
						if ((resource = (Resource) enumerator.nextElement()) != null) {
							resource.update();
						}
					}
					index.clear();
					cacheTables[kind] = null;
				}
				if (recordStores[kind] != null) {
					recordStores[kind].closeRecordStore();
				}
				if (recordTables[kind] != null) {
					recordTables[kind].clear();
				}
			}
			if (indexStore != null) {
				indexStore.closeRecordStore();
			}
			clearPool();
			lruHead = null;
			lruTail = null;
			cacheSize = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}

	/**
	 * Builds prefix + folder + "/" + key + "." + folder, e.g. kind 0 with key "1000" asks for
	 * prefix + "img/1000.img"; only whether the stream is null matters.
	 */
	private static final boolean resourceExists(int kind, String key) {
		String folder = kindStoreNames[kind];
		InputStream stream;
		if ((stream = RecordCache.class.getResourceAsStream(
				new StringBuffer().append(DataReader.resourcePrefix).append(folder)
						.append("/").append(key).append(".").append(folder)
						.toString())) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Missing keys get a fresh entry with state 0 and both record ids -1; it is written to the
	 * index store only when a bundled resource file exists, and the kind is marked dirty either
	 * way.
	 */
	public static final SaveRecord getRecordEntry(byte kind, String key) {
		Hashtable indexTable = recordTables[kind];

		SaveRecord entry;
		if ((entry = (SaveRecord) indexTable.get(key)) == null) {
			boolean originalFlag = resourceExists((int) kind, key);

			entry = new SaveRecord(key, 0, -1, 0, kind, originalFlag, -1);
			registerEntry(entry);

			if (originalFlag) {
				writeRecord(entry);
			}

			dirtyFlags[kind] = 1;
		}
		return entry;
	}

	/**
	 * A new entry gets its index record id from addRecordToStore; a failure (-1, or -2 for a full
	 * store) leaves it -1, so the next write adds it again. usedBytes grows only for entries that
	 * are not isStored.
	 */
	public static final void writeRecord(SaveRecord entry) {
		byte[] data = entry.toBytes();

		if (entry.infoIndex == -1) {
			entry.infoIndex = Math.max(RecordCache.addRecordToStore(indexStore, data), -1);
			if (entry.isFile()) {
				return;
			}
			usedBytes += entry.dataSize;
		} else {
			RecordCache.setRecordInStore(indexStore, entry.infoIndex, data);
		}
	}

	public static final void removeRecord(SaveRecord entry) {
		if (entry.infoIndex != -1) {
			RecordCache.deleteRecordById(indexStore, entry.infoIndex);
		}
	}

	/**
	 * The store index comes from the low four bits of dataType; an existing key wins, so a
	 * duplicate from the index store is ignored.
	 */
	public static final void registerEntry(SaveRecord corner) {
		int kind = corner.dataType & 15;
		Hashtable indexTable = recordTables[kind];

		if (indexTable.containsKey(corner.dataId)) {
			return;
		}
		indexTable.put(corner.dataId, corner);
	}

	/**
	 * Objects whose flags value is 17 or more are not pooled; pooled ones get update() before
	 * being pushed onto their slot's stack.
	 */
	public static final void returnToPool(GameObject object) {
		byte idx;

		if ((idx = object.flags) >= 17) {
			return;
		}

		object.update();

		object.parent = RecordCache.objectPool[idx];
		RecordCache.objectPool[idx] = object;

	}

	/**
	 * Pops the slot's stack if it is non-empty, otherwise builds a new object of the type mapped
	 * to that slot.
	 */
	public static final GameObject takeFromPool(byte idx) {
		if (idx >= 17) {
			return null;
		}

		GameObject object;

		if ((object = objectPool[idx]) != null) {
			objectPool[idx] = object.parent;
			object.parent = null;
		} else if (idx == (byte) 0) {
			object = new MapSprite();
		} else if (idx == (byte) 1) {
			object = new MapItem();
		} else if (idx == (byte) 2) {
			object = new NpcCharacter();
		} else if (idx == (byte) 3) {
			object = new TroopUnit();
		} else if (idx == (byte) 4) {
			object = new SkillEffect();
		} else if (idx == (byte) 5) {
			object = new Particle();
		} else if (idx == (byte) 6) {
			object = new EffectLayer();
		} else if (idx == (byte) 7) {
			object = new SpriteSheet();
		} else if (idx == (byte) 8) {
			object = new EffectTemplate();
		} else if (idx == (byte) 9) {
			object = new CompressedImageLoader();
		} else if (idx == (byte) 10) {
			object = new TileMap();
		} else if (idx == (byte) 12) {
			object = new ScriptData();
		}

		return object;
	}

	public static final void clearPool() {
		GameObject next;
		for (int idx = 0; idx < 17; idx++) {
			for (GameObject current = objectPool[idx]; current != null; current = next) {
				next = current.parent;
				current.parent = null;
			}
			objectPool[idx] = null;
		}
	}

	public static final void collectGarbage() {
		try {
			int i = Integer.parseInt("a");
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Entry state 0 hands the entry to host.enqueueEntry and reports success only if host exists;
	 * state 2 reports failure and state 1 success without loading. Other states load now, from the
	 * bundled file or from entry.raw or the kind store, unless queue is true, in which case the
	 * resource waits in waitingObjects.
	 */
	public static final boolean ensureLoaded(Resource resource, boolean queue) {
		byte kind = resource.folderIndex;
		String resourceName = resource.resourceName;

		SaveRecord entry = getRecordEntry(kind, resourceName);
		byte state;
		if ((state = entry.state) == 0) {
			if (host != null) {
				host.enqueueEntry(entry);
				return true;
			}

			return false;
		} else if (state == 2) {
			return false;
		} else if (state == 1) {
			return true;
		}

		if (entry.isFile()) {
			if (queue) {
				waitingObjects.addElement(resource);
			} else {
				resource.loadFromResource();
			}
		} else {
			if (queue) {
				waitingObjects.addElement(resource);
			} else {
				byte[] data;

				if ((data = entry.raw) == null) {
					data = readBytes(kind, resourceName);
				}
				// When neither raw bytes nor a stored record is available, nothing is loaded but
				// true is still returned.
				if (data != null) {
					resource.loadFromBytes(data);
					flushEntry(entry);
				}
			}
		}
		return true;
	}

	public static final void flushEntry(SaveRecord entry) {
		if (entry.isFile()) {
			return;
		}

		entry.updateTimestamp();
		return;
	}
	
	/**
	 * Lookup only: unlike acquireObject it neither creates the table nor changes the reference
	 * count or LRU position.
	 */
	public static final Resource peekObject(byte kind, String key) {
		Hashtable index;

		if ((index = cacheTables[kind]) != null) {
			return (Resource) index.get(key);
		}
		return null;
	}

	public static final Resource acquireObject(byte kind, String key,
			boolean queue) {
		Hashtable index;

		// extra is the reference count; a resource with count 0 and phase 0 found in the table is
		// parked in the LRU list, so acquiring it again unlinks it before counting.
		if ((index = cacheTables[kind]) == null) {
			index = new Hashtable();
			cacheTables[kind] = index;
		}

		Resource resource = (Resource) index.get(key);
		if (resource == null) {
			if (kind == KIND_OBJ) {
				resource = (Resource) RecordCache.takeFromPool((byte) 8);
			} else if (kind == KIND_IMG) {
				resource = (Resource) RecordCache.takeFromPool((byte) 7);
			} else if (kind == KIND_PGG) {
				resource = (Resource) RecordCache.takeFromPool((byte) 9);
			} else if (kind == KIND_WMP) {
				resource = (Resource) RecordCache.takeFromPool((byte) 10);
			}
			resource.setIdString(key);
            
			// Deferred loading through waitingObjects only happens when GameConfig.flags[0][6] is
			// set, and only for image and object kinds; the other kinds always load immediately.
			if (!GameConfig.flags[0][6]) {
				queue = false;
			}

			if (kind == KIND_IMG || kind == KIND_OBJ) {
				if (!ensureLoaded(resource, queue)) {
					return null;
				}
				index.put(key, resource);
			} else if (ensureLoaded(resource, false)) {
				index.put(key, resource);
			} else {
				return null;
			}
		} else if (resource.extra <= 0 && resource.phase == 0) {
			unlink(resource);
		}

		resource.extra++;
		return resource;
	}

	/**
	 * Drops one reference by name and kind through releaseObject.
	 */
	public static final Resource refetch(Resource resource) {
		return releaseObject(resource.folderIndex, resource.resourceName);
	}

	public static final Resource releaseObject(byte kind, String key) {
		Hashtable index;
		if ((index = cacheTables[kind]) == null) {
			return null;
		}

		boolean queue = false;
		Resource resource = (Resource) index.get(key);
		// When the count reaches 0 for a phase 0 image or object with deferred loading on: a
		// resource still in waitingObjects was never loaded and is freed; one with visited set is
		// parked at the LRU head and stays in the table; any other is freed. Other kinds are freed
		// at once.
		if (resource != null && resource.extra > 0) {
			resource.extra--;

			if (resource.extra <= 0 && resource.phase == 0) {
				if ((resource.folderIndex == KIND_IMG || resource.folderIndex == KIND_OBJ)
						&& GameConfig.flags[0][6]) {
					for (int idx = 0; idx < waitingObjects.size(); idx++) {
						if (resource == waitingObjects.elementAt(idx)) {
							waitingObjects.removeElementAt(idx);
							queue = true;
							break;
						}
					}

					if (!queue) {
						if (resource.visited) {
							linkFront(resource);
							return resource;
						}
						queue = true;
					}
				} else {
					queue = true;
				}

				if (queue) {
					index.remove(key);
					resource.loadState = 0;

					returnToPool((GameObject) resource);
				}
			}
		}
		return resource;
	}

	public static final boolean addPending(SaveRecord corner) {
		pendingEntries.addElement(corner);
		return true;
	}

	/**
	 * writeToStore runs first so a newly added data record id is in extraValue before writeRecord
	 * runs; raw is cleared afterwards, so later loads read from the kind store via readBytes.
	 */
	public static final void commitEntry(SaveRecord entry) {
		writeToStore(entry);
		writeRecord(entry);
		entry.raw = null;
	}

	/**
	 * Updates the existing data record when extraValue holds an id, otherwise adds one and keeps
	 * its id as a short; any failure returns false without marking the kind dirty.
	 */
	private static boolean writeToStore(SaveRecord entry) {

		byte[] data;

		if ((data = entry.raw) == null) {
			return false;
		}

		byte kind = entry.getDataType();

		RecordStore store = recordStores[kind];

		if (entry.extraValue != -1) {
			if (RecordCache.setRecordInStore(store, entry.extraValue, data) != 1) {
				return false;
			}
		} else {
			int newId;
			if ((newId = RecordCache.addRecordToStore(store, data)) < 0) {
				return false;
			}
			entry.extraValue = (short) newId;
		}

		dirtyFlags[kind] = 1;

		return true;
	}

	/**
	 * Looks the entry up in recordTables, so the key must already be registered there.
	 */
	public static final synchronized byte[] readBytes(byte kind, String key) {
		Hashtable index = recordTables[kind];
		SaveRecord entry = (SaveRecord) index.get(key);
		RecordStore store = recordStores[kind];
		return readRecord(store, entry.extraValue);
	}

	private static synchronized boolean deleteStoredRecord(SaveRecord entry) {
		if (entry == null) {
			return false;
		}

		byte kind = entry.getDataType();

		RecordStore store = recordStores[kind];

		try {
			if (entry.extraValue == -1) {
				return false;
			}
			store.deleteRecord(entry.extraValue);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the new record id, -2 when the store is full, and -1 for any other failure.
	 */
	public static final synchronized int addRecordToStore(RecordStore store,
			byte[] data) {
		try {
			return store.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return -2;
	}

	public static final synchronized byte[] readRecord(RecordStore store,
			int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 1 on success, -2 when the store is full, and -1 for any other failure.
	 */
	public static final synchronized int setRecordInStore(RecordStore store,
			int id, byte[] data) {
		try {
			store.setRecord(id, data, 0, data.length);
			return 1;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return -2;
	}

	public static final synchronized boolean deleteRecordById(
			RecordStore store, int id) {
		try {
			store.deleteRecord(id);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Field order here defines the record layout and must match loadUserInfo exactly. A store with
	 * one record has record 1 overwritten; otherwise a record is added. The finally block closes
	 * the store even when writing fails.
	 */
	public static final synchronized void saveUserInfo() {
		RecordStore store = null;
		int count = 0;
		try {
			store = RecordStore.openRecordStore("userinfo", true);

			// 获得保存在RecordStore中的记录数
			count = store.getNumRecords();
			// 创建字节数组输出流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 创建数据输出流
			DataOutputStream dos = new DataOutputStream(baos);
			// 将要保存的数据组织为byte[]数组
			byte[] bytes = null;
			try {
				dos.writeBoolean(MidiPlayer.enabled);
				dos.writeUTF(GameConfig.account[0]);
				dos.writeUTF(GameConfig.account[1]);
				dos.writeUTF(GameConfig.account[2]);
				dos.writeUTF(GameConfig.version);
				dos.writeByte(GameConfig.lastSlot);
				dos.writeUTF(GameConfig.playerNames[3]);
				dos.writeUTF(GameConfig.playerNames[4]);
				dos.writeUTF(GameConfig.playerNames[5]);
				dos.writeUTF(GameConfig.playerNames[6]);
				dos.writeUTF(GameConfig.playerNames[7]);
				dos.writeUTF(GameConfig.nickname);
				dos.writeUTF(GameConfig.serverAddress);
				dos.writeByte(GameConfig.connectionMode);
				dos.writeByte(GameConfig.difficulty);
				dos.writeUTF(GameConfig.accountTag);

				dos.flush();
				bytes = baos.toByteArray();

				if (count == 1) {
					store.setRecord(1, bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}

			} catch (IOException e) {
				return;
			} finally {
				try {
					dos.close();
					baos.close();
				} catch (IOException e) {
				}
				store.closeRecordStore();
				System.gc();
			}
		} catch (RecordStoreNotOpenException e) {

		} catch (RecordStoreException e) {

		}
	}

	/**
	 * Reads only when the store holds exactly one record; true is returned only after every field
	 * has been read, and a short or malformed record gives false with the fields read so far
	 * already assigned.
	 */
	public static final synchronized boolean loadUserInfo() {
		RecordStore store = null;
		DataInputStream dis = null;
		int count = 0;
		try {
			store = RecordStore.openRecordStore("userinfo", true);

			// 获得保存在RecordStore中的记录数
			count = store.getNumRecords();
			// 判断是否恰好有一条记录
			if (count == 1) {
				// 保存提取信息的byte数组对象
				byte[] bytes = null;
				bytes = store.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(bytes));
				try {
					MidiPlayer.enabled = dis.readBoolean();
					GameConfig.account[0] = dis.readUTF();
					GameConfig.account[1] = dis.readUTF();
					GameConfig.account[2] = dis.readUTF();
					GameConfig.version = dis.readUTF();
					// 该字节为保存时写入的lastSlot，读取时忽略
					dis.readByte();
					GameConfig.playerNames[3] = dis.readUTF();
					GameConfig.playerNames[4] = dis.readUTF();
					GameConfig.playerNames[5] = dis.readUTF();
					GameConfig.playerNames[6] = dis.readUTF();
					GameConfig.playerNames[7] = dis.readUTF();
					GameConfig.nickname = dis.readUTF();
					GameConfig.serverAddress = dis.readUTF();
					GameConfig.connectionMode = dis.readByte();
					GameConfig.difficulty = dis.readByte();
					GameConfig.accountTag = dis.readUTF();

					return true;
				} catch (IOException e) {

				} finally {
					try {
						dis.close();
					} catch (IOException e) {
					}
					System.gc();
				}
			} else {
				return false;
			}
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		return false;
	}

	/**
	 * Sets GameConfig.lastCode for the given id (0 if not found) from the stored records.
	 */
	public static final synchronized void readFirstInfo(int flag) {
		int num = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("firstinfo", true);
			// 获得保存在RecordStore中的记录数
			num = rs.getNumRecords();
			// 判断是否至少有一条记录
			if (num > 0) {
				findFirstRecord(num, rs, flag, true);
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {

		} catch (RecordStoreException e) {

		}
	}

	/**
	 * Upsert keyed by id: the bytes from UiPainter.intToBytes replace the first record whose id
	 * matches, otherwise a new record is added.
	 */
	public static final synchronized void saveFirstInfo(int id, byte sex) {
		RecordStore rs = null;
		int num = 0;
		try {
			// 打开RecordStore
			rs = RecordStore.openRecordStore("firstinfo", true);
			// 获得保存在RecordStore中的记录数
			num = rs.getNumRecords();
			// 将要保存的数据组织为byte[]数组
			byte[] bytes = null;
			bytes = UiPainter.intToBytes(id, sex);

			if (num > 0) {
				// 判断是否需要更新记录
				int index = findFirstRecord(num, rs, id, false);
				if (index == -1) {
					rs.addRecord(bytes, 0, bytes.length);
				} else {
					rs.setRecord(index, bytes, 0, bytes.length);
				}
			} else {
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {

		} catch (RecordStoreException e) {

		}
	}

	public static final synchronized void removeFirstInfo(int id) {
		int num = 0;
		// 声明RecordStore对象
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("firstinfo", true);
			// 获得保存在RecordStore中的记录数
			num = rs.getNumRecords();
			// 判断是否至少有一条记录
			if (num > 0) {
				int index = findFirstRecord(num, rs, id, false);
				if (index != -1) {
					rs.deleteRecord(index);
				}
			}
		} catch (RecordStoreNotOpenException e) {

		} catch (RecordStoreException e) {

		}
	}

	/**
	 * Each record holds an int id in its first four bytes and a code in byte 4. With i true it
	 * sets GameConfig.lastCode to the code of the first matching id (0 if none) and returns -1;
	 * with i false it returns that record's id, or -1 when no id matches.
	 */
	private static synchronized int findFirstRecord(int itemnum,
			RecordStore rs, int id, boolean i) {
		int id2 = -1;
		int[][] ids = new int[itemnum][3];
		try {
			byte[] bytes = null;
			RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			int m = 0;
			int j = 0;
			// 遍历所有记录，保存进ids数组中
			while (enumeration.hasNextElement()) {
				j = enumeration.nextRecordId();
				// 根据索引号获取指定的记录数据
				bytes = rs.getRecord(j);
				// 获取该记录保存的id
				ids[m][0] = UiPainter.bytesToInt(bytes);
				// 获取该记录的第5个字节
				ids[m][1] = bytes[4];
				// 获取该记录的记录号
				ids[m][2] = j;
				m++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (i) {
			GameConfig.lastCode = 0;
			for (int k = 0; k < itemnum; k++) {
				if (id == ids[k][0]) {
					GameConfig.lastCode = (byte) ids[k][1];
					break;
				}
			}
		} else {
			for (int k = 0; k < itemnum; k++) {
				if (id == ids[k][0]) {
					id2 = ids[k][2];
					break;
				}
			}
		}
		return id2;
	}

	/**
	 * Wipes every store, reopens empty ones with the resident defaults, then writes userinfo with
	 * the fixed default version string.
	 */
	public static final void reset() {
		deleteAllStores();
		collectGarbage();
		openStores();
		GameConfig.version = "2009-04-07-00";
		saveUserInfo();
	}

	/**
	 * First evicts any cached copy, unlinking it if it was parked in the LRU list. With add true
	 * the data record, the table entry and the index record are all deleted; with add false the
	 * entry's state goes back to 0 and acquireObject reloads it, which sends the entry to
	 * host.enqueueEntry and leaves the reference count at 1.
	 */
	public static final void removeObject(byte kind, String key, boolean add) {
		try {
			Hashtable index;
			Resource resource;
			if ((index = cacheTables[kind]) != null
					&& (resource = (Resource) index.get(key)) != null) {
				if (resource.extra <= 0 && resource.phase == 0) {
					unlink(resource);
				}
				index.remove(key);

				resource.loadState = 0;

				returnToPool((GameObject) resource);
			}
			SaveRecord entry;
			if (recordTables[kind] != null) {
				if ((entry = (SaveRecord) recordTables[kind].get(key)) != null) {
					if (add) {
						deleteStoredRecord(entry);
						recordTables[kind].remove(key);

						removeRecord(entry);
					} else {
						entry.state = 0;

						acquireObject(kind, key, false);
					}
					return;
				}
				if (!add) {
					acquireObject(kind, key, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
