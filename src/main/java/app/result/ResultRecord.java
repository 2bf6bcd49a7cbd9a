/*
 * Holds one SimpleResult with the id sets and required keys that ResultGroup unions to decide
 * which records belong together, plus a sent count that ResultCollector checks when a record is
 * removed.
 */
package app.result;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;
import java.util.HashSet;

public class ResultRecord {
	/**
	 * Below one the record counts as unsent, so the collector reports it as dropped when it
	 * expires or is replaced.
	 */
	private int sentCount = 0;
	public HashSet<Integer> containedResultIds = new HashSet<Integer>();
	public HashSet<Integer> containedImageIds = new HashSet<Integer>();
	public HashSet<Integer> referredResultIds = new HashSet<Integer>();
	public HashSet<Integer> referredImageIds = new HashSet<Integer>();
	/**
	 * Keys of other records that must be in the same group before the group counts as complete.
	 */
	public HashSet<ResultKey> requiredKeys = new HashSet<ResultKey>();
	private SimpleResult result;
	
	public ResultRecord() {
	}
	
	public ResultRecord(ResultType type, int id, Object data, Date date) {
		this(new SimpleResult(new ResultKey(type, id), data, date));
	}
	
	public ResultRecord(SimpleResult result) {
		this();
		this.result = result;
	}
	
	public int getSentCount() {
		return sentCount;
	}
	
	public void addContainedImage(int id) {
		this.containedImageIds.add(id);
	}
	
	public void addRequiredKey(ResultKey key) {
		this.requiredKeys.add(key);
	}
	
	public void addContainedResults(Iterable<Integer> ids) {
		for (Integer id : ids) {
			containedResultIds.add(id);
		}
	}
	
	public SimpleResult getSimpleResult() {
		return result;
	}
	
	public void addReferredImages(Iterable<Integer> ids) {
		for (Integer id : ids) {
			referredImageIds.add(id);
		}
	}
	
	public void addContainedResult(int id) {
		containedResultIds.add(id);
	}
	
	public void addReferredResults(Iterable<Integer> ids) {
		for (Integer id : ids) {
			referredResultIds.add(id);
		}
	}
	
	public void addReferredImage(int id) {
		this.referredImageIds.add(id);
	}
	
	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}
}
