package ixronix.utils;

import java.util.Arrays;

/**
 * Disjoint sets over the node ids 0..n-1.
 */
public class UnionFind {
	private int[] parent;

	public UnionFind(int n) {
		parent = new int[n];
		for (int i = 0; i < n; i++)
			parent[i] = i;
	}

	/**
	 * Takes the array as is; only clone calls it, passing a copy.
	 */
	private UnionFind(int[] parent) {
		this.parent = parent;
	}

	/**
	 * Adds a node apart from all others; its id is the next one.
	 */
	public void addNode() {
		// Copies the whole array, so each added node costs time linear in the node count.
		parent = Arrays.copyOf(parent, parent.length + 1);
		parent[parent.length - 1] = parent.length - 1;
	}

	private int find(int x) {
		while (parent[x] != x) {
			// Path halving: each visited node is pointed at its grandparent, which shortens later
			// finds.
			parent[x] = parent[parent[x]];
			x = parent[x];
		}
		return x;
	}

	public void connect(int a, int b) {
		// a's root goes under b's root; no rank is kept, so trees can grow tall between finds.
		parent[find(a)] = find(b);
	}

	public boolean isConnected(int a, int b) {
		return find(a) == find(b);
	}

	@Override
	public UnionFind clone() {
		return new UnionFind(parent.clone());
	}
}
