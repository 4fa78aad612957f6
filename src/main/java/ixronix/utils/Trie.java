package ixronix.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A trie over the characters of string keys.
 */
public class Trie<T> {
	private static class Node<T> {
		private final Map<Character, Node<T>> children = new HashMap<Character, Node<T>>();
		/**
		 * Kept apart from value so that a key put with a null value still counts.
		 */
		private boolean isKey = false;
		private T value;
	}

	private final Node<T> root = new Node<T>();

	public void put(String key, T value) {
		Node<T> n = root;
		for (int i = 0; i < key.length(); i++) {
			Node<T> child = n.children.get(key.charAt(i));
			if (child == null) {
				child = new Node<T>();
				n.children.put(key.charAt(i), child);
			}
			n = child;
		}
		n.isKey = true;
		n.value = value;
	}

	public boolean contains(String key) {
		Node<T> n = root;
		// Stops as soon as a character has no child.
		for (int i = 0; i < key.length() && n != null; i++)
			n = n.children.get(key.charAt(i));
		return n != null && n.isKey;
	}

	/**
	 * True when some key that was put is a prefix of s, s itself included.
	 */
	public boolean containsKeyAsPrefix(String s) {
		Node<T> n = root;
		// The walk stops at the first key node it meets; with key "ab", both "ab" and "abc" match
		// but "a" does not. If the empty key was put, every s matches.
		for (int i = 0; !n.isKey; i++) {
			if (i == s.length())
				return false;
			n = n.children.get(s.charAt(i));
			if (n == null)
				return false;
		}
		return true;
	}
}
