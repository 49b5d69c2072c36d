package com.ralvinia.ridechicago;

/**
 * Orders route numbers as a person reads them: runs of digits compare as numbers, so "9" comes
 * before "10", and the rest compares as text.
 */
public class SortHelper {
	public static int compareAlphaNumberic(String lhs, String rhs) {
		int i = 0, j = 0;
		while (i < lhs.length() && j < rhs.length()) {
			char a = lhs.charAt(i), b = rhs.charAt(j);
			if (Character.isDigit(a) && Character.isDigit(b)) {
				int startA = i, startB = j;
				while (i < lhs.length() && Character.isDigit(lhs.charAt(i))) i++;
				while (j < rhs.length() && Character.isDigit(rhs.charAt(j))) j++;
				int diff = new java.math.BigInteger(lhs.substring(startA, i)).compareTo(new java.math.BigInteger(rhs.substring(startB, j)));
				if (diff != 0) return diff;
			} else {
				int diff = Character.compare(a, b);
				if (diff != 0) return diff;
				i++;
				j++;
			}
		}
		return (lhs.length() - i) - (rhs.length() - j);
	}
}
