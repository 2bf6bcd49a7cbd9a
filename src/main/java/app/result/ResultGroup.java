/*
 * Unions the id sets of related ResultRecords into groups, decides whether two groups share ids,
 * and checks whether a group is complete for a requested set of types. ResultCollector builds one
 * group per record, merges them with mergeInto, keeps those passing isConsistentWith and turns
 * each into a ComplexResult with buildComplexResult. The text methods only format the sets for
 * toString.
 */
package app.result;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ResultGroup {
	// Collects ResultRecords whose contained and referred ids overlap, so that related results
	// (e.g. XML and its images) can be delivered together as one complex result.
	private HashSet<Integer> containedResultIds = new HashSet<Integer>();
	private HashSet<Integer> referredResultIds = new HashSet<Integer>();
	private HashSet<Integer> containedImageIds = new HashSet<Integer>();
	private HashSet<Integer> referredImageIds = new HashSet<Integer>();
	private HashSet<ResultKey> requiredKeys = new HashSet<ResultKey>();
	public EnumSet<ResultType> resultTypes = EnumSet.noneOf(ResultType.class);
	public HashMap<ResultKey, ResultRecord> recordsByKey = new HashMap<ResultKey, ResultRecord>();
	
	/**
	 * Copies each record's SimpleResult in HashMap order, not arrival order; with
	 * requireSimpleResultPresent true, results whose data was null are left out.
	 */
	public static ComplexResult buildComplexResult(ResultGroup group, boolean requireSimpleResultPresent) {
		ComplexResult result = new ComplexResult();
		HashSet<ResultKey> includedKeys = new HashSet<ResultKey>(group.getRecords().size());
		for (ResultKey key : group.getRecords().keySet()) {
			if (includedKeys.contains(key)) {
				continue;
			}
			if (group.getRecords().get(key).getSimpleResult().isPresent() || !requireSimpleResultPresent) {
				result.getSimpleResults().add(group.getRecords().get(key).getSimpleResult());
				includedKeys.add(key);
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
				describeKeys(), containedResultIdsText(), containedImageIdsText(), referredResultIdsText(),
				referredImageIdsText());
	}
	
	/**
	 * E.g. ids 3 and 7 give "3,7" in set iteration order; an empty set gives an empty string.
	 */
	static String joinIds(Iterable<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			sb.append(String.format("%s%s", sb.length() > 0 ? "," : "", id));
		}
		return sb.toString();
	}
	
	/**
	 * True if any element of b is in a; an empty b gives false.
	 */
	private static <T> boolean intersects(Set<T> a, Set<T> b) {
		for (T item : b) {
			if (a.contains(item)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasImage(EnumSet<ResultType> types) {
		return types.contains(ResultType.IMAGE);
	}
	
	public static boolean hasImageGraphics(EnumSet<ResultType> types) {
		return types.contains(ResultType.IMAGE_GRAPHICS);
	}
	
	public static boolean hasReadXml(EnumSet<ResultType> types) {
		return types.contains(ResultType.READ_XML);
	}
	
	public String containedImageIdsText() {
		return joinIds(containedImageIds);
	}
	
	/**
	 * A later record with an equal key replaces the earlier one in the map, but the id sets and
	 * required keys keep everything the earlier one added.
	 */
	public void addRecord(ResultRecord record) {
		recordsByKey.put(record.getSimpleResult().getKey(), record);
		resultTypes.add(record.getSimpleResult().getKey().getType());
		for (int id : record.containedResultIds) {
			containedResultIds.add(id);
		}
		for (int id : record.containedImageIds) {
			containedImageIds.add(id);
		}
		for (int id : record.referredResultIds) {
			referredResultIds.add(id);
		}
		for (int id : record.referredImageIds) {
			referredImageIds.add(id);
		}
		for (ResultKey key : record.requiredKeys) {
			requiredKeys.add(key);
		}
	}
	
	/**
	 * Copies this group's records into other when the groups share ids and leaves this group
	 * unchanged, so the caller must discard this group after true. E.g. an IMAGE_GRAPHICS record
	 * referring to image 4 joins a group containing IMAGE[4], but two groups that only contain the
	 * same image id do not merge.
	 */
	public boolean mergeInto(ResultGroup other) {
		boolean share = false;
		
		if (intersects(containedResultIds, other.referredResultIds) ||
			intersects(containedImageIds, other.referredImageIds) ||
			intersects(other.containedResultIds, referredResultIds) ||
			intersects(other.containedImageIds, referredImageIds) ||
			intersects(containedResultIds, other.containedResultIds)) {
			share = true;
		}
		
		if (share) {
			for (ResultRecord record : recordsByKey.values()) {
				other.addRecord(record);
			}
		}
		
		return share;
	}
	
	/**
	 * Requires the group's types to equal the requested set exactly, each referred image to be
	 * contained when IMAGE is requested, each referred result to be contained when READ_XML is
	 * requested, and each required key to be present. E.g. for {READ_XML, IMAGE}, an XML group
	 * referring to image 2 passes only after IMAGE[2] has joined it.
	 */
	public boolean isConsistentWith(EnumSet<ResultType> types) {
		if (!resultTypes.equals(types)) {
			return false;
		}
		
		if (hasImage(resultTypes)) {
			for (int id : referredImageIds) {
				if (!containedImageIds.contains(id)) {
					return false;
				}
			}
		}
		
		if (hasReadXml(resultTypes)) {
			for (int id : referredResultIds) {
				if (!containedResultIds.contains(id)) {
					return false;
				}
			}
		}
		
		for (ResultKey key : requiredKeys) {
			if (!recordsByKey.containsKey(key)) {
				return false;
			}
		}
		
		return true;
	}
	
	public String containedResultIdsText() {
		return joinIds(containedResultIds);
	}
	
	public String referredImageIdsText() {
		return joinIds(referredImageIds);
	}
	
	public String referredResultIdsText() {
		return joinIds(referredResultIds);
	}
	
	public HashMap<ResultKey, ResultRecord> getRecords() {
		return recordsByKey;
	}
	
	/**
	 * Lists each key as type[id], comma-separated, in map order.
	 */
	public String describeKeys() {
		StringBuilder sb = new StringBuilder();
		for (ResultKey key : recordsByKey.keySet()) {
			sb.append(String.format("%s%s[%d]", (sb.length() > 0 ? "," : ""), key.getType(), key.getId()));
		}
		return sb.toString();
	}
}
