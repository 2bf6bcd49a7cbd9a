/*
 * Gathers results that a DataManSystem reports through seven arrival callbacks and hands them to a
 * listener, either one by one or bundled with related results. Each callback goes through
 * submitResult, which reports types the collector was not asked for as dropped and otherwise runs
 * handleResult on the supplied executor. handleResult stores a record, regroups all stored records
 * by shared result and image ids, and delivers and removes each group that holds exactly the
 * requested types. The stored records and their key index are guarded by one lock, while a timer
 * task expires records that wait too long or overflow the cap and reports unsent ones as dropped.
 */
package app.result;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class ResultCollector
		implements DataManSystem.OnCodeQualityDataArrivedListener, DataManSystem.OnImageDataArrivedListener,
		DataManSystem.OnImageGraphicsArrivedListener, DataManSystem.OnXmlResultArrivedListener,
		DataManSystem.OnReadStringArrivedListener, DataManSystem.OnXmlStatisticsArrivedListener,
		DataManSystem.OnTrainingResultArrivedListener {
	/**
	 * Held weakly, so the caller must keep its own reference to the listener or notifications
	 * quietly stop; null until setListener is called.
	 */
	private WeakReference<ResultListener> listener;
	/**
	 * Cap on stored records applied at each cleanup run; the oldest surplus records are removed
	 * first.
	 */
	private int maxCount = 1024;
	/**
	 * How long a record may wait for its group before cleanup expires it; also the delay before
	 * the first cleanup run.
	 */
	private long retentionMillis = 10000;
	private long periodMillis = 1000;
	/**
	 * Guards records and presentKeys, which handleResult and expireRecords change from different
	 * threads.
	 */
	private Object lock = new Object();
	private LinkedList<ResultRecord> records = new LinkedList<ResultRecord>();
	/**
	 * Kept in step with records by storeRecord and removeRecord, so findRecord can answer for keys
	 * never stored without scanning the list.
	 */
	private HashMap<ResultKey, Boolean> presentKeys = new HashMap<ResultKey, Boolean>();
	/**
	 * After normalization; a set with a single type makes handleResult deliver each result at once
	 * without grouping.
	 */
	private EnumSet<ResultType> resultTypes;
	private Executor executor;
	/**
	 * Null while no cleanup is scheduled; the next submitted result starts one.
	 */
	private CollectorTask cleanupTask;
	/**
	 * Its background thread starts here in the constructor and ends when shutdown cancels it.
	 */
	private Timer timer;
	
	/**
	 * Rejects any set containing NONE, even alongside other types, then registers this object
	 * through all seven listener setters of the system.
	 */
	public ResultCollector(DataManSystem system, EnumSet<ResultType> types, Executor executor) {
		if (types.contains(ResultType.NONE)) {
			throw new IllegalArgumentException("No result type was set for the ResultCollector.");
		}
		this.resultTypes = normalizeTypes(types);
		this.executor = executor;
		timer = new Timer();
		system.setOnCodeQualityDataArrivedListener(this);
		system.setOnReadStringArrivedListener(this);
		system.setOnImageDataArrivedListener(this);
		system.setOnImageGraphicsArrivedListener(this);
		system.setOnXmlResultArrivedListener(this);
		system.setOnXmlStatisticsArrivedListener(this);
		system.setOnTrainingResultArrivedListener(this);
	}
	
	/**
	 * Returns the stored record with the given key, or null; the presentKeys check answers misses
	 * before the linear scan.
	 */
	private ResultRecord findRecord(ResultKey key) {
		if (!presentKeys.containsKey(key)) {
			return null;
		}
		for (ResultRecord record : records) {
			if (record.getSimpleResult().getKey().equals(key)) {
				return record;
			}
		}
		return null;
	}
	
	/**
	 * Maps XML_CONTENT to READ_STRING, so asking for XML content makes the collector accept and
	 * group read-string results; the caller's set is not changed.
	 */
	private EnumSet<ResultType> normalizeTypes(EnumSet<ResultType> types) {
		EnumSet<ResultType> usedTypes = EnumSet.noneOf(ResultType.class);
		for (ResultType type : types) {
			if (type == ResultType.XML_CONTENT) {
				type = ResultType.READ_STRING;
			}
			usedTypes.add(type);
		}
		return usedTypes;
	}
	
	/**
	 * First pass: each record, in arrival order, joins the last group if it shares ids with it,
	 * otherwise it starts a new group. Second pass: any two groups that still share ids are
	 * merged, rescanning until a full scan merges nothing. Only groups that pass isConsistentWith
	 * are returned; records of the others stay stored as pending. E.g. with types {READ_XML,
	 * IMAGE}, an XML record referring to image 2 and a later IMAGE[2] end up in one returned
	 * group.
	 */
	private List<ResultGroup> buildGroups() {
		LinkedList<ResultGroup> groups = new LinkedList<ResultGroup>();
		
		for (ResultRecord record : records) {
			ResultGroup newGroup = new ResultGroup();
			newGroup.addRecord(record);
			boolean mergeSuccess = false;
			if (groups.size() > 0) {
				mergeSuccess = newGroup.mergeInto(groups.getLast());
			}
			if (!mergeSuccess) {
				groups.addLast(newGroup);
			}
		}
		
		boolean success = groups.size() >= 2;
		while (success) {
			success = false;
			for (int i = 0; !success && i < groups.size(); i++) {
				ResultGroup groupA = groups.get(i);
				for (int j = i + 1; !success && j < groups.size(); j++) {
					ResultGroup groupB = groups.get(j);
					// mergeInto copies groupA's records into groupB, so groupA is removed and the
					// scan starts over because the indexes have shifted.
					success = groupA.mergeInto(groupB);
					if (success) {
						groups.remove(groupA);
					}
				}
			}
		}
		
		List<ResultGroup> results = new ArrayList<ResultGroup>();
		for (ResultGroup group : groups) {
			if (group.isConsistentWith(this.resultTypes)) {
				results.add(group);
			}
		}
		
		return results;
	}
	
	private void notifyComplexResult(ComplexResult result) {
		if (this.listener != null) {
			ResultListener l = this.listener.get();
			if (l != null) {
				l.onComplexResultArrived(result);
			}
		}
	}
	
	/**
	 * Passes false so records whose data was null are still part of the delivered result.
	 */
	private void notifyGroupResult(ResultGroup group) {
		if (this.listener != null) {
			ResultListener l = this.listener.get();
			if (l != null) {
				l.onComplexResultArrived(ResultGroup.buildComplexResult(group, false));
			}
		}
	}
	
	private void notifyDropped(SimpleResult result) {
		if (this.listener != null) {
			ResultListener l = this.listener.get();
			if (l != null) {
				l.onSimpleResultDropped(result);
			}
		}
	}
	
	/**
	 * Appends, keeping records in handling order, which expireRecords relies on to remove the
	 * oldest first when over the cap.
	 */
	private void storeRecord(ResultRecord record) {
		records.addLast(record);
		presentKeys.put(record.getSimpleResult().getKey(), true);
	}
	
	/**
	 * For each image an XML result refers to, requires the IMAGE and/or IMAGE_GRAPHICS record with
	 * that id, depending on which of those types are collected, so the group stays incomplete
	 * until they arrive.
	 */
	private void addImageKeys(ResultRecord record, HashSet<Integer> ids) {
		for (int id : ids) {
			if (ResultGroup.hasImage(this.resultTypes)) {
				record.addRequiredKey(new ResultKey(ResultType.IMAGE, id));
			}
			if (ResultGroup.hasImageGraphics(this.resultTypes)) {
				record.addRequiredKey(new ResultKey(ResultType.IMAGE_GRAPHICS, id));
			}
		}
	}
	
	/**
	 * The parameter shadows the field: it is a group's key map, while this.records is the stored
	 * list. Iterating a copy lets removeRecord change the list without a
	 * ConcurrentModificationException.
	 */
	private void removeMatching(HashMap<ResultKey, ResultRecord> records) {
		ResultRecord[] currentRecords = this.records.toArray(new ResultRecord[this.records.size()]);
		for (ResultRecord record : currentRecords) {
			if (records.containsKey(record.getSimpleResult().getKey())) {
				removeRecord(record);
			}
		}
	}
	
	/**
	 * Removes each record selected by expireAll, dated before expireDate, or reached while the
	 * list is still longer than maxCount; the size is rechecked per record, so only the oldest
	 * surplus goes. E.g. 1026 fresh records with a cap of 1024 lose the first two. Records with a
	 * sent count below one are reported as dropped after the lock is released.
	 */
	private void expireRecords(boolean expireAll, long expireDate, int maxCount) {
		ArrayList<SimpleResult> dropped = new ArrayList<SimpleResult>();
		synchronized (lock) {
			ResultRecord[] currentRecords = this.records.toArray(new ResultRecord[this.records.size()]);
			for (ResultRecord record : currentRecords) {
				boolean expired = record.getSimpleResult().getDate().getTime() < expireDate;
				boolean excessive = this.records.size() > maxCount;
				if (expireAll || expired || excessive) {
					if (record.getSentCount() < 1) {
						dropped.add(record.getSimpleResult());
					}
					removeRecord(record);
				}
			}
		}
		
		for (SimpleResult result : dropped) {
			notifyDropped(result);
		}
	}
	
	/**
	 * Stamps the record with the current time and fills its id sets by type: IMAGE contains its
	 * own image id, IMAGE_GRAPHICS refers to the image ids parsed from its text, READ_XML takes
	 * everything from the parsed XML, and the remaining types contain their own id as a result.
	 * Unknown types give null, which handleResult ignores.
	 */
	private ResultRecord createRecord(ResultType type, int id, Object data) {
		Date now = new Date();
		ResultRecord record = null;
		
		switch (type) {
		case CODE_QUALITY_DATA:
			record = new ResultRecord(ResultType.CODE_QUALITY_DATA, id, data, now);
			break;
		case IMAGE:
			record = new ResultRecord(ResultType.IMAGE, id, data, now);
			record.addContainedImage(id);
			break;
		case IMAGE_GRAPHICS:
			record = new ResultRecord(ResultType.IMAGE_GRAPHICS, id, data, now);
			ResultParser.ImageGraphicsInfo imageGraphicsInfo =
					ResultParser.parseImageGraphics(record.getSimpleResult().getText());
			// An image id of zero or less is left out, while graphicsImageId is added without a
			// check.
			if (imageGraphicsInfo.imageId > 0) {
				record.addReferredImage(imageGraphicsInfo.imageId);
			}
			record.addReferredImage(imageGraphicsInfo.graphicsImageId);
			break;
		case READ_STRING:
			record = new ResultRecord(ResultType.READ_STRING, id, data, now);
			break;
		case READ_XML:
			record = new ResultRecord(ResultType.READ_XML, id, data, now);
			ResultParser.XmlResultInfo xmlInfo = ResultParser.parseXml(record.getSimpleResult().getText());
			record.addContainedResults(xmlInfo.containedResultIds);
			record.addReferredImages(xmlInfo.referredImageIds);
			addImageKeys(record, xmlInfo.referredImageIds);
			// Returns early so the XML result's own id is not added as a contained result; its
			// contained ids come only from the parsed XML.
			return record;
		case TRAINING_RESULTS:
			record = new ResultRecord(ResultType.TRAINING_RESULTS, id, data, now);
			break;
		case XML_STATISTICS:
			record = new ResultRecord(ResultType.XML_STATISTICS, id, data, now);
			break;
		default:
			return null;
		}
		if (type != ResultType.IMAGE && type != ResultType.IMAGE_GRAPHICS) {
			record.addContainedResult(id);
		}
		return record;
	}
	
	/**
	 * Clearing the field lets the next submitted result schedule a new task, since a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	private void cancelCleanup() {
		if (this.cleanupTask != null) {
			this.cleanupTask.cancel();
			this.cleanupTask = null;
		}
	}
	
	private void removeRecord(ResultRecord record) {
		if (record == null) {
			return;
		}
		
		ResultKey key = record.getSimpleResult().getKey();
		boolean removed = presentKeys.remove(key);
		records.remove(record);
	}
	
	/**
	 * Runs on the callback thread; only the record building and grouping happen on the executor,
	 * after a cleanup task has been started if none is scheduled.
	 */
	private void submitResult(final ResultType type, final int id, final Object data) {
		if (!resultTypes.contains(type)) {
			notifyDropped(new SimpleResult(new ResultKey(type, id), data, new Date()));
			return;
		}
		
		if (cleanupTask == null) {
			startCleanup();
		}
		
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					handleResult(type, id, data);
				}
			});
		} catch (RejectedExecutionException ex) {
		}
	}
	
	/**
	 * Besides expireAll being true, the cutoff Long.MAX_VALUE and cap zero also make every record
	 * qualify.
	 */
	private void expireAll() {
		expireRecords(true, Long.MAX_VALUE, 0);
	}
	
	/**
	 * With 10000 ms retention, a record stored 12 s ago is older than the cutoff and expires; one
	 * stored 3 s ago stays unless the cap is exceeded.
	 */
	private void expireOld() {
		expireRecords(false, new Date().getTime() - retentionMillis, maxCount);
	}
	
	/**
	 * First run after retentionMillis, then every periodMillis; a new task object is needed each
	 * time because a TimerTask cannot be scheduled twice.
	 */
	private void startCleanup() {
		if (this.cleanupTask != null) {
			this.cleanupTask.cancel();
		}
		this.cleanupTask = new CollectorTask(this);
		timer.scheduleAtFixedRate(this.cleanupTask, retentionMillis, periodMillis);
	}
	
	/**
	 * With one requested type nothing is stored: the result goes straight to the listener as a
	 * one-element ComplexResult. Otherwise, under the lock, a stored record with the same key is
	 * replaced and reported dropped if unsent, the new record is stored, groups are rebuilt and
	 * each complete group's records are removed. Listener calls happen only after the lock is
	 * released.
	 */
	public void handleResult(ResultType type, final int id, Object data) {
		final ResultRecord record = createRecord(type, id, data);
		if (record == null) {
			return;
		}
		
		if (resultTypes.size() == 1) {
			ComplexResult result = new ComplexResult();
			result.getSimpleResults().add(record.getSimpleResult());
			notifyComplexResult(result);
			return;
		}
		
		List<SimpleResult> droppedResults = new ArrayList<SimpleResult>();
		List<ResultGroup> groups = new ArrayList<ResultGroup>();
		
		synchronized (lock) {
			ResultRecord oldRecord = findRecord(record.getSimpleResult().getKey());
			if (oldRecord != null) {
				if (oldRecord.getSentCount() < 1) {
					droppedResults.add(oldRecord.getSimpleResult());
				}
				removeRecord(oldRecord);
			}
			
			// A new record starts with a sent count of zero, which is what makes expiry or a later
			// record with the same key report it as dropped.
			record.setSentCount(0);
			storeRecord(record);
			
			groups = buildGroups();
			for (ResultGroup group : groups) {
				removeMatching(group.getRecords());
			}
		}
		
		for (SimpleResult r : droppedResults) {
			notifyDropped(r);
		}
		
		for (ResultGroup group : groups) {
			notifyGroupResult(group);
		}
	}
	
	@Override
	public void onCodeQualityDataArrived(DataManSystem system, String data) {
		// Code quality, training and statistics results carry no id, so each uses id 0 and a new
		// one replaces the previous stored one of its type.
		submitResult(ResultType.CODE_QUALITY_DATA, 0, data);
	}
	
	@Override
	public void onImageDataArrived(DataManSystem system, int id, byte[] data) {
		submitResult(ResultType.IMAGE, id, data);
	}
	
	@Override
	public void onImageGraphicsArrived(DataManSystem system, int id, String data) {
		submitResult(ResultType.IMAGE_GRAPHICS, id, data);
	}
	
	@Override
	public void onReadStringArrived(DataManSystem system, int id, String data) {
		submitResult(ResultType.READ_STRING, id, data);
	}
	
	@Override
	public void onTrainingResultArrived(DataManSystem system, String data) {
		submitResult(ResultType.TRAINING_RESULTS, 0, data);
	}
	
	@Override
	public void onXmlResultArrived(DataManSystem system, int id, String data) {
		submitResult(ResultType.READ_XML, id, data);
	}
	
	@Override
	public void onXmlStatisticsArrived(DataManSystem system, String data) {
		submitResult(ResultType.XML_STATISTICS, 0, data);
	}
	
	public void setListener(ResultListener l) {
		listener = new WeakReference<ResultListener>(l);
	}
	
	/**
	 * Stops the cleanup timer, then expires every stored record so unsent ones reach the listener
	 * as dropped.
	 */
	public void shutdown() {
		cancelCleanup();
		timer.cancel();
		expireAll();
	}
	
	/**
	 * Calls arrive on the executor thread for groups and replaced records, on the callback thread
	 * for unwanted types, and on the timer thread or the shutdown caller for expiry drops.
	 */
	public interface ResultListener {
		
		void onComplexResultArrived(ComplexResult result);
		
		void onSimpleResultDropped(SimpleResult result);
	}
	
	/**
	 * References the collector weakly, so a scheduled task does not by itself keep it reachable;
	 * each run expires old or surplus records and cancels itself once nothing is stored.
	 */
	private static class CollectorTask extends TimerTask {
		private final WeakReference<ResultCollector> collector;
		
		public CollectorTask(ResultCollector collector) {
			this.collector = new WeakReference<ResultCollector>(collector);
		}
		
		@Override
		public void run() {
			ResultCollector c = collector.get();
			if (c != null) {
				c.expireOld();
				if (c.records.isEmpty()) {
					c.cancelCleanup();
				}
			}
		}
	}
}
