/*
 * Rejects an invocation sequence when it is only a different append order of a dependency graph
 * already recorded. Each appended invocation becomes a Node whose references point to argument
 * indexes or to earlier nodes. A node gets a precedence edge from each earlier node whose result
 * it uses, or with which it shares a connected mutable value; these connections are kept in a
 * stack of union-find snapshots, one pushed per append. After each append the graph is
 * topologically sorted in a canonical order to build a Key, and the sequence passes if that key is
 * new or was seen with the same node positions. popInvocation undoes the last append, so appends
 * and pops must nest like a stack.
 */
package ixronix.invocation.validator.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeUtils;
import ixronix.utils.Pair;
import ixronix.utils.UnionFind;

public class BatchInvocationEquivalenceValidator implements
		BatchInvocationValidator {
	/**
	 * Points at a method argument by its index; it sorts before any NodeReference, and by index
	 * among arguments.
	 */
	private static class ArgumentReference extends Reference {
		private final int refer;

		public ArgumentReference(int refer) {
			this.refer = refer;
		}

		@Override
		public Integer get() {
			return refer;
		}

		@Override
		public int compareTo(Reference o) {
			if(o == null)
				return 1;
			if(o instanceof ArgumentReference)
				return Integer.compare(refer, ((ArgumentReference)o).refer);
			return -1;
		}
	}

	/**
	 * One appended invocation: method id, receiver and parameter references (null where absent),
	 * whether the result type is immutable, and whether this is the return invocation. Node does
	 * not override equals or hashCode, so the HashMaps keyed by Node match by identity.
	 */
	private static class Node implements Comparable<Node> {
		public final int method;
		public final Reference invokingObj;
		public final Reference[] params;
		public final boolean retImmutable;
		public final boolean isRet;

		// Iterates over the parameters first, then the invoking object (if any)
		private class ReferenceIterator implements Iterator<Reference> {

			private int i = 0;

			@Override
			public boolean hasNext() {
				// The invoking object counts as one extra reference only when it is non-null, and a
				// parameter with no reference (id -1) is skipped.
				while (i < params.length && params[i] == null)
					i++;
				if (i < params.length + (invokingObj == null ? 0 : 1))
					return true;
				return false;
			}

			@Override
			public Reference next() {
				// Once the parameters are used up, one more call yields the invoking object;
				// hasNext must run first so that null parameters are skipped.
				if (i < params.length)
					return params[i++];
				i++;
				return invokingObj;
			}
		}

		public Node(int method, Reference invokingObj, Reference[] params,
				boolean retImmutable, boolean isRet) {
			this.method = method;
			this.invokingObj = invokingObj;
			this.params = params;
			this.retImmutable = retImmutable;
			this.isRet = isRet;
		}

		public Iterable<Reference> references() {
			return new ReferenceIterable();
		}

		private class ReferenceIterable implements Iterable<Reference> {
			@Override
			public Iterator<Reference> iterator() {
				return new ReferenceIterator();
			}
		}

		@SuppressWarnings("unchecked")
		private int compare(Comparable a, Comparable b) {
			if (a == null && b == null)
				return 0;
			if (a != null)
				return a.compareTo(b);
			else
				return -b.compareTo(a);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Node o) {
			if (o == null)
				return 1;
			if (isRet != o.isRet)
				return Boolean.compare(isRet, o.isRet);

			if (method != o.method)
				return Integer.compare(method, o.method);
			int c;
			c = compare(invokingObj, o.invokingObj);
			if (c != 0)
				return c;
			for (int i = 0; i < params.length; i++) {
				c = compare(params[i], o.params[i]);
				if (c != 0)
					return c;
			}
			return 0;
		}
	}

	/**
	 * Points at the result of an earlier node; it sorts after every ArgumentReference and compares
	 * with other node references by the referenced Node's order.
	 */
	private static class NodeReference extends Reference {

		private final Node refer;

		public NodeReference(Node refer) {
			this.refer = refer;
		}

		@Override
		public Node get() {
			return refer;
		}

		@Override
		public int compareTo(Reference o) {
			if(o == null)
				return 1;
			if(o instanceof NodeReference)
				return refer.compareTo(((NodeReference)o).refer);
			return 1;
		}
	}

	/**
	 * equals compares the referents with ==, so two NodeReferences are equal only when they point
	 * at the same Node object.
	 */
	private static abstract class Reference implements Comparable<Reference>{
		public abstract Object get();

		public boolean refers(Object o) {
			if (get() == o)
				return true;
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (this == o)
				return true;
			if (!(o instanceof Reference))
				return false;
			if (get() == ((Reference) o).get())
				return true;
			return false;
		}
	}

	/**
	 * Maps each canonical key seen so far to the position list it first had; pops and
	 * clearSequence leave it untouched, so later sequences are checked against the first one
	 * recorded.
	 */
	private final Map<Key, List<Integer>> keyMap = new HashMap<>();
	/**
	 * The node at index k has the global id numOfArguments + k.
	 */
	private final List<Node> sequence = new ArrayList<>(10);
	private final Map<Node, Integer> nodeIds = new HashMap<>();
	/**
	 * indegrees[k] counts the earlier nodes that must precede node k; precedenceGraph[i] lists the
	 * later nodes that depend on node i, in increasing index order.
	 */
	private final List<Integer> indegrees = new ArrayList<>(10);
	private final List<List<Integer>> precedenceGraph = new ArrayList<>(10);
	private final int numOfArguments;
	private final Set<Integer> immutableArgs;
	/**
	 * The bottom snapshot covers only the arguments, and each append pushes a clone with one more
	 * element, so a pop restores the previous connectivity exactly.
	 */
	private Stack<UnionFind> varDepUF;

	public BatchInvocationEquivalenceValidator(List<Class<?>> argumentTypes) {
		numOfArguments = argumentTypes.size();
		immutableArgs = new HashSet<>();
		varDepUF = new Stack<>();
		varDepUF.push(new UnionFind(argumentTypes.size()));
		int i = 0;
		for (Class<?> type : argumentTypes) {
			if (TypeUtils.isImmutable(type))
				immutableArgs.add(i);
			i++;
		}
	}

	/**
	 * Any reference that is not an argument is taken to be a NodeReference, whose immutability
	 * comes from the invocation's return type.
	 */
	private boolean isImmutable(Reference r) {
		if (r instanceof ArgumentReference)
			return immutableArgs.contains(r.get());
		return (((NodeReference)r).get()).retImmutable;
	}

	/**
	 * Two references count as dependent only when both are mutable and already connected in the
	 * current snapshot.
	 */
	private boolean depends(Reference a, Reference b) {
		if (isImmutable(a) || isImmutable(b))
			return false;
		return varDepUF.peek().isConnected(getIdFromReference(a), getIdFromReference(b));
	}

	/**
	 * Node a must follow node b when a uses b's result directly, or when one of a's references is
	 * linked to one of b's. addInvocation calls this before updateDepUF, so the check sees the
	 * connectivity left by the earlier nodes only.
	 */
	private boolean depends(Node a, Node b) {

		for (Reference ra : a.references()) {

			if (ra.refers(b))
				return true;
			for (Reference rb : b.references()) {
				if (depends(ra, rb))
					return true;
			}
		}
		return false;
	}

	/**
	 * -1 means no reference, ids below numOfArguments are arguments, and higher ids index sequence
	 * after subtracting numOfArguments; with 2 arguments, id 3 names sequence.get(1).
	 */
	private Reference getReferenceFromId(int id) {
		if (id == -1)
			return null;
		if (id < numOfArguments)
			return new ArgumentReference(id);
		return new NodeReference(sequence.get(id-numOfArguments));
	}

	/**
	 * Inverse of getReferenceFromId; it needs nodeIds to hold every node still in the sequence.
	 */
	private int getIdFromReference(Reference r) {
		if (r == null)
			return -1;
		if (r instanceof ArgumentReference)
			return (Integer) r.get();
		Node refer = ((NodeReference)r).get();
		return nodeIds.get(refer) + numOfArguments;
	}

	// Connects all mutable references used by the node in a new union-find snapshot
	private void updateDepUF(Node n) {
		// Cloning before any change keeps the previous snapshot intact for popInvocation.
		varDepUF.push(varDepUF.peek().clone());
		varDepUF.peek().addNode();
		// The first mutable reference becomes the anchor and each later one is joined to it, so
		// all mutable inputs of the node end up in one set.
		int mutable = -1;
		for (Reference r: n.references()) {
			if (!isImmutable(r)) {
				if (mutable == -1) {
					mutable = getIdFromReference(r);
				}
				else {
					varDepUF.peek().connect(getIdFromReference(r), mutable);
				}
			}
		}
	}

	/**
	 * Serialized canonical order: references to merged nodes are redirected to their
	 * representative, so equivalent nodes serialize identically.
	 */
	private class Key {
		private final int[][] data;
		private Integer hashCode;

		public Key(List<Node> sequence, Map<Node, Node> nodeMapping) {
			data = new int[sequence.size()][];
			// Ids here are positions in the canonical order, not in the append order.
			Map<Node, Integer> nodeIds = new HashMap<>();
			int i = 0;
			for (Node n : sequence)
				nodeIds.put(n, i++);
			i = 0;
			for (Node n : sequence)
				data[i++] = serialize(n, nodeIds, nodeMapping);
		}

		private int referenceToId(Reference r, Map<Node, Integer> nodeIds,
				Map<Node, Node> nodeMapping) {
			if (r == null)
				return -1;
			if (r instanceof ArgumentReference)
				return (Integer) r.get();
			Node refer = ((NodeReference)r).get();
			if (nodeMapping.containsKey(refer))
				refer = nodeMapping.get(refer);
			// With 2 arguments, a reference to the node at canonical position 1 becomes 3.
			return nodeIds.get(refer) + numOfArguments;
		}

		private int[] serialize(Node n, Map<Node, Integer> nodeIds,
				Map<Node, Node> nodeMapping) {
			// Layout is [1 for the return node else 0, method id, receiver id, parameter ids...],
			// with -1 for absent references.
			int res[] = new int[n.params.length + 3];
			res[0] = n.isRet ? 1 : 0;
			res[1] = n.method;
			res[2] = referenceToId(n.invokingObj, nodeIds, nodeMapping);
			for (int i = 0; i < n.params.length; i++)
				res[i + 3] = referenceToId(n.params[i], nodeIds, nodeMapping);
			return res;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (o == this)
				return true;
			if (o.getClass() != Key.class)
				return false;
			Key that = (Key) o;
			// When both sides have a cached hash and the hashes differ, the keys cannot be equal,
			// so the arrays need not be compared.
			if (hashCode != null
					&& that.hashCode != null
					&& hashCode.intValue() != that.hashCode())
				return false;
			if (data.length != that.data.length)
				return false;
			for (int i = 0; i < data.length; i++)
				if (!Arrays.equals(data[i], that.data[i]))
					return false;
			return true;
		}

		@Override
		public int hashCode() {
			if (hashCode == null) {
				int[] hash = new int[data.length];
				for (int i = 0; i < data.length; i++)
					hash[i] = Arrays.hashCode(data[i]);
				hashCode = Arrays.hashCode(hash);

			}
			return hashCode;
		}
	}

	private Pair<Key, List<Integer>> addInvocation(Invocation invoc,
			boolean isRet) {
		Object method = invoc.getMethod();
		Reference invokingObject = getReferenceFromId(invoc
				.getInvokingObjectId());
		int[] paramIds = invoc.getParameterIds();
		Reference[] params = new Reference[paramIds.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = getReferenceFromId(paramIds[i]);
		}
		Node curNode = new Node(MethodUtils.getMethodId(method), invokingObject, params,
				TypeUtils.isImmutable(invoc.getReturnType()), isRet);
		// Each earlier node the new node depends on gains an edge to the new index, which is
		// sequence.size() before the add.
		int indegree = 0;
		for (int i = 0; i < sequence.size(); i++)
			if (depends(curNode, sequence.get(i))) {
				precedenceGraph.get(i).add(sequence.size());
				indegree++;
			}
		// Later appends look up this node's id through getIdFromReference, so it must be
		// registered here.
		nodeIds.put(curNode, sequence.size());
		sequence.add(curNode);
		indegrees.add(indegree);
		precedenceGraph.add(new LinkedList<Integer>());
		updateDepUF(curNode);
		return createKeyPair();
	}

	// Builds a canonical topological order of the sequence; equal nodes are merged
	private Pair<Key, List<Integer>> createKeyPair() {
		// Example: with three nodes, where node 2 depends on node 0 and node 1 sorts before node
		// 0, the queue starts with 1 and 0. Node 1 goes first, then node 0, which frees node 2,
		// giving identity [1, 0, 2].
		PriorityQueue<Integer> pq = new PriorityQueue<>(sequence.size(),
				new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return sequence.get(o1).compareTo(sequence.get(o2));
					}
				});
		int[] indegrees = new int[this.indegrees.size()];
		for (int i = 0; i < indegrees.length; i++) {
			indegrees[i] = this.indegrees.get(i);
			if (indegrees[i] == 0)
				pq.add(i);
		}
		List<Node> toporder = new ArrayList<>(sequence.size());
		// identity[k] is the canonical position of node k; merged nodes share one position.
		List<Integer> identity = new ArrayList<>(Arrays.asList(new Integer[sequence.size()]));
		Map<Node, Node> nodeMapping = new HashMap<>();
		List<Integer> newNodes = new ArrayList<>(sequence.size());
		while (!pq.isEmpty()) {
			int cur = pq.peek();
			toporder.add(sequence.get(cur));
			// Polls every ready node equal to cur into the same slot and records it as an alias of
			// cur. Nodes freed meanwhile wait in newNodes until the group is done, so they cannot
			// join it.
			while (true) {
				int node = pq.poll();
				identity.set(node, toporder.size() - 1);
				if (node != cur)
					nodeMapping.put(sequence.get(node), sequence.get(cur));
				for (int next : precedenceGraph.get(node)) {
					--indegrees[next];
					if (indegrees[next] == 0)
						newNodes.add(next);
				}
				if (!pq.isEmpty()
						&& sequence.get(pq.peek()).compareTo(sequence.get(cur)) == 0)
					continue;
				pq.addAll(newNodes);
				newNodes.clear();
				break;
			}
		}
		return new Pair<Key, List<Integer>>(new Key(toporder, nodeMapping), identity);
	}

	@Override
	public boolean appendInvocation(Invocation invoc) {
		// Passes when the key is new or was seen with the same position list; reaching the same
		// graph in a different append order fails.
		Pair<Key,List<Integer>> keyPair = addInvocation(invoc, false);
		if (!keyMap.containsKey(keyPair.a)) {
			keyMap.put(keyPair.a, keyPair.b);
			return true;
		}
		return keyMap.get(keyPair.a).equals(keyPair.b);
	}

	@Override
	public boolean appendReturnInvocation(Invocation invoc) {
		// The return flag changes both the node's place in the order and its serialized key.
		Pair<Key,List<Integer>> keyPair = addInvocation(invoc, true);
		if (!keyMap.containsKey(keyPair.a)) {
			keyMap.put(keyPair.a, keyPair.b);
			return true;
		}
		return keyMap.get(keyPair.a).equals(keyPair.b);
	}

	@Override
	public void popInvocation() {
		// Needs a non-empty sequence. Indexes only grow, so edges to the popped index sit at the
		// tail of each list, and removing a tail entry equal to the new size clears them all.
		nodeIds.remove(sequence.get(sequence.size()-1));
		sequence.remove(sequence.size()-1);
		indegrees.remove(indegrees.size()-1);
		precedenceGraph.remove(precedenceGraph.size()-1);
		for(List<Integer> list : precedenceGraph) {
			if(!list.isEmpty() && list.get(list.size()-1) == sequence.size()) {
				list.remove(list.size()-1);
			}
		}
		// Dropping the top snapshot undoes the connections made by updateDepUF.
		varDepUF.pop();
	}

	@Override
	public int sizeOfSequence() {
		return sequence.size();
	}

	@Override
	public void clearSequence() {
		sequence.clear();
		nodeIds.clear();
		indegrees.clear();
		precedenceGraph.clear();
		varDepUF.clear();
		// Leaves a single snapshot over the arguments only; keyMap is kept.
		varDepUF.push(new UnionFind(numOfArguments));
	}
}
