package control;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import text.StringUtils;
import utils.Logger2;

/**
 * Registered feature bits
 */
public class FeatureBit {
	public final String name;
	public final int bit;
	/**
	 * Shared by all instances; it only grows and nothing is ever removed.
	 */
	public static Set REGISTRY = new HashSet<>();

	/**
	 * @param bit
	 * @param name
	 */
	public FeatureBit(int bit, String name) {
		this.bit = bit;
		this.name = name;

		// log every registered feature using the same bit
		for (FeatureBit other : (Set<FeatureBit>) REGISTRY) {
			// Duplicates are compared by bit only. A duplicate is logged but still constructed,
			// and HashSet.add keeps the first registered instance.
			if (StringUtils.areEqual(this, other)) {
				String msg = "Attempt to add duplicate feature bit: " + bit + " name:" + other.getName() + " duplicate:" + name;
				Logger2.logError(msg, new Exception(msg));
			}
		}

		REGISTRY.add(this);
	}

	/**
	 * helper to create a nice logging
	 * 
	 * @param bits
	 * @return the features set in bits
	 */
	public static String describeFeatures(BigInteger bits) {

		final StringBuilder msg = new StringBuilder(" On features:\n");

		// HashSet order is unspecified, so the order of names in the text varies.
		for (FeatureBit cand : (Set<FeatureBit>) REGISTRY) {
			if (cand.isSet(bits)) {
				msg.append(cand.getName());
				msg.append("(");
				msg.append(cand.getBit());
				msg.append(");");
			}
		}

		return msg.toString();
	}

	/**
	 * @param bitMap
	 * @return true if this feature's bit is set
	 */
	public final boolean isSet(BigInteger bitMap) {
		// A negative bit makes testBit throw ArithmeticException.
		return bitMap.testBit(bit);
	}

	/*-------------------------
	 * @return the bit
	 * -------------------------*/
	public int getBit() {
		return bit;
	}

	/*-------------------------
	 * @return the name
	 * -------------------------*/
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof FeatureBit))
			return false;
		FeatureBit other = (FeatureBit) obj;
		return StringUtils.areEqual(bit, other.bit); // just compare by key
	}

	@Override
	public int hashCode() {
		// Equal bits give equal hashes, consistent with equals.
		return bit * 17;
	}
}
